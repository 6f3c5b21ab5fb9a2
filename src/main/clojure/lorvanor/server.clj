;; The web start: serves the docs feature-flags route on the port in the system property
;; lorvanor.port (default 8080).
(ns lorvanor.server
  (:require [lorvanor.views.docs-feature-flags :refer [sub-routes]]
            [ring.adapter.jetty :refer [run-jetty]]))

(defn -main []
  (run-jetty sub-routes {:port (Integer/parseInt (System/getProperty "lorvanor.port" "8080"))}))
