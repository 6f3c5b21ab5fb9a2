;; The application database: an embedded H2 database at the path in the system property
;; lorvanor.db.path (default data/lorvanor), opened once with the schema.sql resource applied.
(ns lorvanor.database.db
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]))

(def ^:private connection
  (delay
    (let [conn {:connection (jdbc/get-connection
                              {:connection-uri (str "jdbc:h2:file:"
                                                    (.getAbsolutePath (io/file (System/getProperty "lorvanor.db.path" "data/lorvanor"))))})}]
      (jdbc/execute! conn [(slurp (io/resource "schema.sql"))])
      conn)))

(defn persistent-connection
  "The application's database connection, opened on first use."
  []
  @connection)
