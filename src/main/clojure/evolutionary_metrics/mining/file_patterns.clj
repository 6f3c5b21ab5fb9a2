;; Glob patterns over slash-separated paths: `*` and `?` stay within one path segment, `**` spans
;; segments, and `**/` also matches no folder at all.
(ns evolutionary-metrics.mining.file-patterns
  (:require [clojure.string :as str])
  (:import (java.util.regex Pattern)))

(defn- glob->regex [glob]
  (->> (re-seq #"\*\*/|\*\*|\*|\?|[^*?]+" glob)
       (map #(case %
               "**/" "(?:.*/)?"
               "**" ".*"
               "*" "[^/]*"
               "?" "[^/]"
               (Pattern/quote %)))
       (apply str)))

(defn globs-matcher
  "A predicate that is true when a path matches any of `globs`; `ignore-case?` makes the match case-insensitive."
  [globs ignore-case?]
  ;; Each glob gets its own group so that the `|` join cannot split a glob into its parts.
  (let [pattern (Pattern/compile (str/join "|" (map #(str "(?:" (glob->regex %) ")") globs))
                                 (if ignore-case? Pattern/CASE_INSENSITIVE 0))]
    (fn [path]
      (.matches (.matcher pattern (str path))))))

(defn de-scope
  "Splits `pattern` at its first slash into the first segment and the remainder."
  [pattern]
  (let [[root remainder] (str/split pattern #"/" 2)]
    [root (or remainder "")]))

(defn final-segment
  "The last segment of `path`, e.g. the repository folder name of a checkout path."
  [path]
  ;; Backslashes become slashes first, so Windows paths split too, and a trailing slash is ignored.
  (last (str/split (str/replace path "\\" "/") #"/")))
