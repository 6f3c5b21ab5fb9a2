;; Callers pass a thunk to flags-response-from, which turns a thrown exception into an empty map;
;; flags-response then keeps the docs-flags entries set to exactly true and returns their sorted
;; names as a JSON body with headers that stop caching and sniffing.
(ns ^{:doc "The feature flags the public documentation (served under /docs) can be gated on.

  The docs are static files, so a page that documents an unreleased feature ships to everyone
  and hides itself in the browser unless the product has the matching flag on (cs-docs:
  `featureFlags` front matter and `<FeatureFlagScope>`). The docs fetch the answer from the
  `/docs-feature-flags` route that each app serves, built with `flags-response-from`.

  The route is public, so it is kept deliberately narrow:
  - Only the flags listed in `docs-flags` are ever reported. An anonymous visitor must not be
    able to read the names of unrelated (often internal) flags. Add a flag here when a docs page
    starts depending on it, and remove it again when the product flag is retired, together with
    the docs gating. Every flag added here becomes readable by anyone, so review additions.
  - The route takes no input.
  - The answer differs per visitor, so the response is marked as not cacheable.
  - Each app remembers its answers for a few seconds (with `ixravan.cache.core`), so anonymous
    traffic cannot cause a database query per request.
  - Any failure produces an empty list (the docs then fall back to hiding flagged content)
    and never an error page."}
  ixravan.features.docs-flags
  (:require [ixravan.util.http :as http]
            [ixravan.util.json :as json]
            [taoensso.timbre :as log]))

(def docs-flags
  "Product feature flags (as keywords) that documentation pages may be gated on.
  These use the same names as the flags in `ixravan-cloud-web.feature-flags` and
  the `:feature-flags` in the on-prem config.edn, and the same kebab-case names are written in
  the docs' front matter."
  #{:pr-refactoring-agent})

(defn enabled-docs-flags
  "Names (strings, sorted) of the docs flags that are on in `flags`, a map of flag keyword to boolean."
  [flags]
  ;; Anything that is not a map, such as nil, yields an empty vector instead of an exception from
  ;; get.
  (if (map? flags)
    (->> docs-flags
         ;; true? admits only the boolean true, so a value like "yes" or nil leaves the flag out of
         ;; the answer.
         (filter #(true? (get flags %)))
         ;; Sorting the names makes the JSON order fixed, since iterating a set has no defined
         ;; order.
         (map name)
         sort
         vec)
    []))

(defn only-docs-flags
  "`flags` (a map of flag keyword to boolean) reduced to the flags in `docs-flags`."
  [flags]
  ;; Unlike enabled-docs-flags, this keeps entries whose value is false, and leaves out listed
  ;; flags that are absent from flags.
  (select-keys flags docs-flags))

(defn flags-response
  "A Ring response with the enabled docs flags, as `{\"flags\": [\"flag-name\", ...]}`.
  `flags` is a map of flag keyword to boolean, as seen by the current visitor.
  The answer differs per visitor (and over time), so it must never be cached, by the browser
  or by a shared cache in front of the app."
  [flags]
  (-> (http/json-response (json/generate-string {:flags (enabled-docs-flags flags)}))
      (assoc-in [:headers "Cache-Control"] "no-store")
      ;; The body depends on the visitor's cookies, so any cache that does store it must key it by
      ;; Cookie.
      (assoc-in [:headers "Vary"] "Cookie")
      (assoc-in [:headers "X-Content-Type-Options"] "nosniff")))

(defn flags-response-from
  "Like `flags-response`, but takes `flags-fn`, a function of no arguments that returns the
  visitor's flags. If it throws, the answer is an empty list and the problem is logged."
  [flags-fn]
  (flags-response
   (try
     (flags-fn)
     ;; Only Exception is caught; a thrown Error still propagates. The {} result becomes {"flags":
     ;; []}.
     (catch Exception e
       (log/warn e "Could not read the feature flags for the docs, answering with none")
       {}))))
