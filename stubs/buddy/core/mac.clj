;; Stand-in for buddy.core.mac, which no registry here serves: HMAC `hash` and `verify` as the
;; token code calls them, done by the JDK's javax.crypto.Mac.
(ns buddy.core.mac
  (:refer-clojure :exclude [hash])
  (:require [buddy.core.codecs :as codecs])
  (:import (java.security MessageDigest)
           (javax.crypto Mac)
           (javax.crypto.spec SecretKeySpec)))

(def ^:private algorithms
  {:hmac+sha256 "HmacSHA256"
   :hmac+sha384 "HmacSHA384"
   :hmac+sha512 "HmacSHA512"})

(defn hash ^bytes [input {:keys [alg key]}]
  (let [algorithm (or (algorithms alg) (throw (ex-info "Unsupported MAC algorithm" {:alg alg})))
        mac (Mac/getInstance algorithm)]
    (.init mac (SecretKeySpec. (codecs/to-bytes key) algorithm))
    (.doFinal mac (codecs/to-bytes input))))

(defn verify [input signature options]
  (boolean (and signature (MessageDigest/isEqual (hash input options) (codecs/to-bytes signature)))))
