;; Checks that parse-coverage answers [true records] or [false message]. Records have their paths
;; made relative to the repository, or prefixed with the subpath, and gzip and byte order mark
;; input is read alike.
(ns ixravan.devtools.shared.code-coverage.report-parsing-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.devtools.shared.code-coverage.report-parsing :as report-parsing])
  (:import (java.io ByteArrayInputStream ByteArrayOutputStream)
           (java.util.zip GZIPOutputStream)))

;; In this sample, a.c has line hits 1 and 0, giving 1 of 2 covered, and its one branch taken as
;; "-" counts as 0 of 1. b.c has no BRDA: line, so its record has no :branch-coverage.
(def lcov "TN:\nSF:/r/src/a.c\nDA:1,1\nDA:2,0\nBRDA:1,0,0,-\nend_of_record\nSF:/r/src/b.c\nDA:1,3\nend_of_record\n")

(defn- stream [^String s] (ByteArrayInputStream. (.getBytes s "UTF-8")))

(defn- parse [metadata report]
  (report-parsing/parse-coverage (merge {:format "lcov" :metric "line-coverage"} metadata) (stream report)))

(deftest parses-lcov-into-repository-relative-records
  (is (= [true [{:path "src/a.c" :line-coverage {:covered 1 :total 2} :branch-coverage {:covered 0 :total 1}}
                {:path "src/b.c" :line-coverage {:covered 1 :total 1}}]]
         (parse {:repo-path "/r"} lcov)))
  ;; A relative SF: path gets the subpath in front, so src/a.c becomes m/src/a.c.
  (is (= ["m/src/a.c"] (map :path (second (parse {:subpath "m"} "SF:src/a.c\nDA:1,1\nend_of_record\n"))))))

(deftest reads-gzip-and-bom-input
  (let [bytes (ByteArrayOutputStream.)]
    (with-open [gzip (GZIPOutputStream. bytes)]
      ;; The report uses a drive path with forward slashes while the repo path is C:\r, and the
      ;; paths must still come out repository-relative.
      (.write gzip (.getBytes (str "\uFEFF" (.replace lcov "SF:/r/" "SF:C:/r/")) "UTF-8")))
    (is (= ["src/a.c" "src/b.c"]
           (map :path (second (report-parsing/parse-coverage {:format "lcov" :metric "line-coverage" :repo-path "C:\\r"}
                                                             (ByteArrayInputStream. (.toByteArray bytes)))))))))

(deftest failures-come-out-as-messages
  (is (= [false "Invalid format: cobertura-x"] (parse {:format "cobertura-x"} lcov)))
  ;; A report with no SF: line yields no records.
  (is (= [false report-parsing/no-records-error] (parse {} "TN:\n")))
  ;; No record carries function-coverage, so the metric is missing.
  (is (= [false report-parsing/metric-missing-error] (parse {:repo-path "/r" :metric "function-coverage"} lcov)))
  (is (= [false "Repo path needs to be specified when coverage data contains absolute paths"] (parse {} lcov)))
  (is (= [false "Repo path does not match absolute paths in coverage data"] (parse {:repo-path "/q"} lcov)))
  (is (= [false "Failed to parse the uploaded coverage data: For input string: \"many\""]
         ;; The number format failure of the DA: field is passed on inside the message.
         (parse {} "SF:src/a.c\nDA:1,many\nend_of_record\n"))))
