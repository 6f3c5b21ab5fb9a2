;; Turns an uploaded coverage report stream into validated records whose paths are relative to the
;; repository. parse-coverage picks a parser by format, parse-coverage-with turns any exception
;; into a failure, and validate-and-parse unwraps gzip and BOM, reads every record, runs its checks
;; in order, then rewrites paths. Every outcome is a two-element vector: [true records] or [false
;; message].
(ns ^{:doc "Parsing of coverage reports on the client side: the CLI parses a report in any of the
   supported formats and uploads the result in the internal format (see `internal-format`)."}
  ixravan.devtools.shared.code-coverage.report-parsing
  (:require [clojure.string :as str]
            [ixravan.devtools.shared.code-coverage.parser :as parser]
            [ixravan.devtools.shared.code-coverage.parsers.core :refer [parser-matching-given]]
            [ixravan.devtools.shared.util.file :as file]
            [ixravan.util.data :as data]
            [taoensso.timbre :as log])
  (:import (java.io BufferedReader InputStream PushbackInputStream)
           (java.util.zip GZIPInputStream)))

(def no-records-error
  "The coverage data does not contains any records related to the current repo")

(def metric-missing-error
  "Requested metric is not present in coverage data")

(defn- has-absolute-paths? [coverage-data]
  ;; Judges the whole report by its first record only; validate-and-parse rejects empty coverage
  ;; before this runs.
  (file/is-absolute-path? (:path (first coverage-data))))

(declare ensure-ends-with)

(defn- repo-path-does-not-match-absolute-paths
  [local-repo-path coverage-data]
  (let [p (:path (first coverage-data))]
    (and
     (seq local-repo-path)
     (has-absolute-paths? coverage-data)
     ;; Matched up to a separator, as remove-local-repo-paths strips it, so "/r" doesn't match "/rr/a".
     (not (str/starts-with? p (ensure-ends-with local-repo-path "/"))))))

(defn- absolute-paths-but-no-repo-path
  [local-repo-path coverage-data]
  (and
   (empty? local-repo-path)
   (has-absolute-paths? coverage-data)))

(defn- metric-is-not-available
  [metric coverage-data]
  (let [metric (keyword metric)]
    ;; Any truthy value counts as present, including 0; a nil metric becomes a nil key, so every
    ;; record lacks it.
    (not (some #(get % metric) coverage-data))))

(defn ensure-ends-with
  [s substr]
  (if-not (str/ends-with? s substr)
    (str s substr)
    s))

(defn remove-at-start [s substr]
  (if (str/starts-with? s substr)
    (subs s (count substr))
    s))

(defn- remove-local-repo-paths [local-repo-path coverage-data]
  (if (seq local-repo-path)
    ;; The trailing slash makes stripping leave a relative path, e.g. repo "/r" turns "/r/src/a"
    ;; into "src/a".
    (let [local-repo-path   (ensure-ends-with local-repo-path "/")
          remove-repo-path #(remove-at-start % local-repo-path)]
      (map #(update % :path remove-repo-path) coverage-data))
    coverage-data))

(defn- add-subpaths
  [subpath coverage-data]
  ;; The subpath is prefixed only to relative paths; a path containing "%s" gets the prefix
  ;; substituted there instead, e.g. subpath "mod" makes "src/a" into "mod/src/a".
  (let [with-subpath?      (and (seq subpath)
                                (not (has-absolute-paths? coverage-data)))
        empty-or-subpath   (if with-subpath? (str subpath "/") "")
        update-with        #(if (str/includes? % "%s")
                              (format % empty-or-subpath)
                              (str empty-or-subpath %))]
    (map #(update % :path update-with) coverage-data)))

(defn may-be-gzip-input-stream
  "Check if stream starts with gzip magic bytes (0x1f, 0x8b) and wrap it into GZIPInputStream else return the original stream"
  [^InputStream in]
  ;; Pushback capacity of 2 lets both peeked bytes go back; byte2 is unread first so byte1 is read
  ;; first again, and -1 at end of stream is never pushed back.
  (let [pbin (PushbackInputStream. in 2)
        byte1 (.read pbin)
        byte2 (.read pbin)]
    (when (>= byte2 0)
      (.unread pbin byte2))
    (when (>= byte1 0)
      (.unread pbin byte1))
    (if (and (= byte1 0x1f) (= byte2 0x8b))
      (GZIPInputStream. pbin)
      pbin)))

(defn- get-parse-options [{:keys [cli-command cli?] :as _metadata}]
  (cond-> {}
    cli-command (assoc :cli-command cli-command)
    cli? (assoc :cli? cli?)))

(defn- validate-and-parse
  [parser {:keys [metric repo-path subpath] :as metadata} data]
  ;; with-open closes the reader when this returns, which is why the records are forced with doall
  ;; first.
  (with-open [r (BufferedReader. (data/bom-aware-reader (may-be-gzip-input-stream data)))]
    ;; Backslashes become slashes so a Windows repo path can prefix-match the records' paths.
    (let [repo-path (when-not (nil? repo-path) (str/replace repo-path "\\" "/")) ;; Always Unix style paths
          coverage (doall (parser/read-coverage parser r (get-parse-options metadata)))]
      ;; Checks run in this order; the empty check must come first because the path checks read the
      ;; first record.
      (cond
        (empty? coverage) [false no-records-error]
        (repo-path-does-not-match-absolute-paths repo-path coverage) [false "Repo path does not match absolute paths in coverage data"]
        (absolute-paths-but-no-repo-path repo-path coverage) [false "Repo path needs to be specified when coverage data contains absolute paths"]
        (metric-is-not-available metric coverage) [false metric-missing-error]
        :else [true (add-subpaths subpath (remove-local-repo-paths repo-path coverage))]))))

(defn parse-coverage-with [p metadata data]
  (try
    (validate-and-parse p metadata data)
    ;; I/O and gzip errors land here too, so callers always get a result vector rather than an
    ;; exception.
    (catch Exception e
      (log/errorf "Failed to parse the uploaded coverage data: %s" (.getMessage e))
      [false (str "Failed to parse the uploaded coverage data: " (.getMessage e))])))

(defn parse-coverage [{:keys [format] :as metadata} data]
  ;; An unknown format fails without reading the data.
  (if-let [p (parser-matching-given format)]
    (parse-coverage-with p metadata data)
    [false (str "Invalid format: " format)]))
