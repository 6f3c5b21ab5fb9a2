;; Splits the setting on semicolons into patterns and turns each into a rule map: either an
;; any-repository glob, or a predicate over the repository folder name paired with a glob for the
;; remainder. `matcher` builds one path predicate per scope from the rules that apply there and
;; caches it. `matcher-for-repo` derives the scope from a checkout path.
(ns ixravan.devtools.shared.code-coverage.exclusions
  "One reading of the coverage-exclusion setting, shared by the project coverage
   view and the PR coverage gate.

   The pattern's first path segment selects the repository:

   - `**/...` and `**` apply in every repository. The whole pattern, including
     the `**/`, is matched against the path inside the repository.
   - A first segment that mixes `**` with other characters, such as
     `repo-**/...`, is ignored.
   - Any other first segment (`web`, `*`, `repo-*`) is a glob for the
     repository folder name, and the remainder is matched inside that repository.
   - A pattern with no `/`, other than `**` itself, is ignored."
  (:require [clojure.string :as str]
            [evolutionary-metrics.mining.file-patterns :as file-patterns]))

(defn- patterns-from
  [content]
  (if (str/blank? content)
    []
    ;; Entries that are blank after trimming are dropped, so "a; ;b" yields two patterns.
    (->> (str/split content #";")
         (map str/trim)
         (remove str/blank?))))

(defn- scoped-rule
  "A literal or single-star first segment names the repository. The remainder
   is matched against the path inside it."
  [root remainder]
  ;; A blank remainder or a root containing `**` returns nil, so the pattern is ignored.
  (when (and (not (str/blank? remainder))
             (not (str/includes? root "**")))
    {:scope-pred (file-patterns/globs-matcher [root] false)
     :path-glob remainder}))

(defn- rule-for
  "One pattern becomes a rule, or nil when the pattern is ignored."
  [pattern]
  (cond
    (= "**" pattern)
    {:any-repo? true
     :glob pattern}

    (not (str/includes? pattern "/"))
    nil

    :else
    (let [[root remainder] (file-patterns/de-scope pattern)]
      ;; The full pattern, not the remainder, is kept as the glob.
      (if (= "**" root)
        {:any-repo? true
         :glob pattern}
        (scoped-rule root remainder)))))

(defn- path-globs-for-scope
  [rules scope]
  (concat
    ;; Any-repository rules add their glob for every scope. Scoped rules have no `:glob`, so `keep`
    ;; skips them here.
    (keep :glob rules)
    (->> rules
         (keep (fn [{:keys [scope-pred path-glob]}]
                 (when (and scope-pred
                            ;; A nil scope skips every scoped rule.
                            (some? scope)
                            (scope-pred scope))
                   path-glob))))))

(defn- path-predicate
  [globs]
  (if (seq globs)
    (file-patterns/globs-matcher globs false)
    ;; With no globs, no path is excluded.
    (constantly false)))

(defn ignored-patterns
  "Patterns in `content` that `matcher` drops. A first segment that mixes `**`
   with other characters, or a pattern with no `/` other than `**` itself."
  [content]
  (->> (patterns-from content)
       ;; Uses `rule-for` so this list matches exactly what `matcher` drops.
       (filterv #(nil? (rule-for %)))))

(defn matcher
  "Returns `(fn [scope path] -> boolean)`. True means the file is excluded.
   `scope` is the repository folder name. A nil scope only matches `**/` patterns."
  [content]
  (let [rules (keep rule-for (patterns-from content))
        path-matcher (memoize
                       (fn [scope]
                         (path-predicate (path-globs-for-scope rules scope))))]
    (fn [scope path]
      ((path-matcher scope) path))))

(defn matcher-for-repo
  "Returns `(fn [path] -> boolean)` for the repository checked out at `repo-path`.
   A nil `repo-path` only matches `**/` patterns."
  [content repo-path]
  (let [exclude? (matcher content)
        scope (some-> repo-path file-patterns/final-segment)]
    (fn [path]
      (exclude? scope path))))
