;; Stand-in for buddy.core.nonce, which no registry here serves: random bytes from SecureRandom.
(ns buddy.core.nonce
  (:import (java.security SecureRandom)))

(def ^:private random (SecureRandom.))

(defn random-bytes ^bytes [n]
  (let [b (byte-array n)]
    (.nextBytes ^SecureRandom random b)
    b))
