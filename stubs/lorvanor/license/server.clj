;; Stand-in for the licence server, which cannot be had here. It always refuses: no licence key is
;; valid through it.
(ns lorvanor.license.server)

(defn validate
  "The licence server's verdict on `license-key`."
  [_license-key]
  {:valid? false :reason "The licence server is not reachable from this installation."})
