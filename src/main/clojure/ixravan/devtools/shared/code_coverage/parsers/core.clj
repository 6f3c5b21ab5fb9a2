;; The coverage report formats that can be parsed. LCOV: each SF: ... end_of_record block becomes a
;; record with :line-coverage from its DA: lines and, when it has BRDA: lines, :branch-coverage.
(ns ixravan.devtools.shared.code-coverage.parsers.core
  (:require [clojure.string :as str]
            [ixravan.devtools.shared.code-coverage.parser :as parser]))

(defn- hit-counts [hits]
  {:covered (count (filter pos? hits))
   :total (count hits)})

(defn- lcov-record [path lines]
  (let [fields (fn [prefix] (keep #(when (str/starts-with? % prefix) (str/split (subs % (count prefix)) #",")) lines))
        line-hits (map #(Long/parseLong (second %)) (fields "DA:"))
        branch-hits (map #(let [taken (nth % 3)] (if (= "-" taken) 0 (Long/parseLong taken))) (fields "BRDA:"))]
    (cond-> {:path path :line-coverage (hit-counts line-hits)}
      (seq branch-hits) (assoc :branch-coverage (hit-counts branch-hits)))))

(defn- lcov-records [lines]
  (lazy-seq
    (let [[_ [sf & more]] (split-with #(not (str/starts-with? % "SF:")) lines)]
      (when sf
        (let [[body rest-lines] (split-with #(not= "end_of_record" %) more)]
          (cons (lcov-record (subs sf 3) body) (lcov-records (rest rest-lines))))))))

(def lcov
  (reify parser/CoverageParser
    (read-coverage [_ reader _options]
      (lcov-records (map str/trim (line-seq reader))))))

(def ^:private parsers
  {"lcov" lcov})

(defn parser-matching-given
  "The parser for the report `format`, or nil when the format is unknown."
  [format]
  (parsers format))
