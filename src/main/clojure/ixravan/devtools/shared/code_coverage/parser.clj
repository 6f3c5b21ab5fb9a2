;; What every coverage report parser does: read a report into records with :path and metric values.
(ns ixravan.devtools.shared.code-coverage.parser)

(defprotocol CoverageParser
  (read-coverage [parser reader options]
    "Reads the report from a BufferedReader into a seq of records, each with :path and its metrics."))
