;; Ring response helpers.
(ns ixravan.util.http)

;; The body is passed through as given, so it must already be JSON text.
(defn json-response
  "A 200 Ring response with `body`, a JSON string."
  [body]
  {:status 200
   :headers {"Content-Type" "application/json; charset=utf-8"}
   :body body})
