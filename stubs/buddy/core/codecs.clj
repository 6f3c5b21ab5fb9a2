;; Stand-in for buddy.core.codecs, which no registry here serves: the members this project calls.
(ns buddy.core.codecs
  (:import (java.nio ByteBuffer)
           (java.nio.charset StandardCharsets)
           (java.util Base64)))

(defn str->bytes ^bytes [^String s]
  (.getBytes s StandardCharsets/UTF_8))

(defn to-bytes ^bytes [x]
  (cond
    (nil? x) (byte-array 0)
    (bytes? x) x
    :else (str->bytes (str x))))

(defn long->bytes ^bytes [n]
  (.array (.putLong (ByteBuffer/allocate 8) (long n))))

(defn b64->bytes
  "Decodes base64 text (a string or its bytes); `urlsafe?` selects the URL-safe alphabet."
  (^bytes [data] (b64->bytes data false))
  (^bytes [data urlsafe?]
   (.decode (if urlsafe? (Base64/getUrlDecoder) (Base64/getDecoder)) ^bytes (to-bytes data))))
