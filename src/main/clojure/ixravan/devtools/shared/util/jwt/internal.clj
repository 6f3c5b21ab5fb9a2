;; Signs JWS tokens, and encrypts and decrypts JWE tokens, with buddy and key entries from the keys
;; namespace. Before decrypting, a token is classified by its header and dot count, and the key is
;; looked up by the header kid and checked against its alg and enc. A missing enc falls back to
;; A256GCM on both sides.
(ns ixravan.devtools.shared.util.jwt.internal
  (:require [buddy.core.codecs :as codecs]
            [buddy.sign.jwt :as jwt]
            [ixravan.devtools.shared.util.jwt.keys :as keys]
            [ixravan.util.json :as json]
            [medley.core :as m])
  (:import [java.nio.charset StandardCharsets]))

(defn base64-decode-object
  [s]
  ;; Decodes URL-safe base64 into a UTF-8 string and parses it as JSON.
  (json/parse-string (String. ^bytes (codecs/b64->bytes s true) StandardCharsets/UTF_8)))

(def ^:private default-jwe-emit-enc
  :a256gcm)

(defn token-type
  "Classifies compact JOSE token type as :jws, :jwe, or :unknown."
  [token]
  (try
    ;; Dots plus one gives the segment count, e.g. "a.b.c" has 2 dots and 3 parts.
    (let [part-count (inc (count (re-seq #"\." token)))]
      (cond
        ;; An enc header marks JWE even when the count isn't 5.
        (or (:enc (jwt/decode-header token))
            (= part-count 5))
        :jwe

        (= part-count 3)
        :jws

        :else
        :unknown))
    ;; Any decode or regex failure yields :unknown instead of throwing.
    (catch Throwable _
      :unknown)))

(defn th
  ^RuntimeException [^String s]
  (throw (ex-info s {:type :validation :cause :jwt-type})))

(defn jws-sign
  "Create signed JWS with the given algorithm."
  [claims privk alg header]
  ;; assoc-some leaves out :header when header is nil.
  (jwt/sign claims privk (m/assoc-some {:alg alg} :header header)))

(defn jwe-encrypt
  "Create JWE token. Supports :dir (symmetric) and RSA-OAEP key management.
   For :dir, key-entry must have a byte[] secret.
   For RSA-OAEP variants, key-entry must have a PublicKey."
  [claims key-entry alg enc]
  (jwt/encrypt claims
               (keys/encryption-key key-entry)
               {:alg alg
                :enc (or enc default-jwe-emit-enc)
                :header {:kid (keys/kid key-entry)
                         :typ "JWE"}}))

(defn decrypt-jwe
  [jwt-token keyring]
  (let [{:keys [typ alg enc] :as header} (jwt/decode-header jwt-token)]
    (if (= :jwe (token-type jwt-token))
      ;; The kid-selected entry must pass can-decrypt? for the header's alg and enc.
      (let [key-entry (keys/validated-header-key (:kid header)
                                                 #(keys/can-decrypt? % alg enc) keyring)]
        (jwt/decrypt jwt-token
                     (keys/decryption-key key-entry)
                     {:alg alg :enc (or enc default-jwe-emit-enc)}))
      ;; Throws a validation ex-info.
      (th (format "The token is not a JWE token, typ=%s" typ)))))
