;; Runs the test namespaces the clojure-maven-plugin lists in its properties file and ends with
;; the line "N passed, N failed" (assertions); exits non-zero when any failed.
(require 'clojure.test)

(def properties
  (doto (java.util.Properties.)
    (.load (java.io.FileInputStream. ^String (first *command-line-args*)))))

(def namespaces
  (for [[k v] properties :when (.startsWith ^String k "ns.")] (symbol v)))

(when-not *compile-files*
  (apply require namespaces)
  (let [{:keys [pass fail error]} (apply clojure.test/run-tests namespaces)
        failed (+ fail error)]
    (shutdown-agents)
    (println (str pass " passed, " failed " failed"))
    (System/exit (if (zero? failed) 0 1))))
