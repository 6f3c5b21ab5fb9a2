;; Stand-in for buddy.core.bytes, which no registry here serves: the members this project calls.
(ns buddy.core.bytes
  (:refer-clojure :exclude [concat])
  (:import (java.io ByteArrayOutputStream)
           (java.util Arrays)))

(defn concat [& arrays]
  (let [out (ByteArrayOutputStream.)]
    (doseq [^bytes a arrays] (.write out a 0 (alength a)))
    (.toByteArray out)))

(defn slice [^bytes data start end]
  (Arrays/copyOfRange data (int start) (int end)))
