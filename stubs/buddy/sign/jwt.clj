;; Stand-in for buddy.sign.jwt, which no registry here serves: JWS sign/unsign and JWE
;; encrypt/decrypt of claims maps as this project calls them, done by nimbus-jose-jwt. Algorithms
;; are lowercase keywords (:rs256, :ps256, :es256, :rsa-oaep, :dir, :a256gcm, ...). Signing
;; supports RSA and EC keys; encryption supports :dir and AES key wrap with a byte[] secret, RSA
;; and ECDH-ES keys. A refused token throws ex-info with {:type :validation :cause ...}.
(ns buddy.sign.jwt
  (:require [buddy.sign.util :as util]
            [cheshire.core :as cheshire]
            [clojure.string :as str])
  (:import (com.nimbusds.jose JOSEException JWEHeader JWEObject JWSHeader JWSObject Payload)
           (com.nimbusds.jose.crypto AESDecrypter AESEncrypter DirectDecrypter DirectEncrypter
                                     ECDHDecrypter ECDHEncrypter ECDSASigner ECDSAVerifier
                                     RSADecrypter RSAEncrypter RSASSASigner RSASSAVerifier)
           (java.security.interfaces ECPrivateKey ECPublicKey RSAPrivateKey RSAPublicKey)
           (java.util Date)))

(defn- jose-name [alg]
  (case alg
    :dir "dir"
    :eddsa "EdDSA"
    (str/upper-case (name alg))))

(defn- header-json [header names]
  (cheshire/generate-string (merge (update-keys header name) names)))

(defn- fail [message cause]
  (throw (ex-info message {:type :validation :cause cause})))

(defn- epoch-seconds [now]
  (cond
    (nil? now) (quot (System/currentTimeMillis) 1000)
    (number? now) now
    (instance? Date now) (quot (.getTime ^Date now) 1000)
    :else (quot (.getMillis ^org.joda.time.ReadableInstant now) 1000)))

;; Only exp, nbf, iss and aud are checked; the :max-age option, which buddy checks against :iat, is
;; ignored here.
(defn- validate-claims [claims {:keys [leeway now iss aud] :or {leeway 0}}]
  (let [now (epoch-seconds now)
        {claim-exp :exp claim-nbf :nbf claim-iss :iss claim-aud :aud} claims
        as-set #(if (sequential? %) (set %) #{%})]
    (cond
      (and claim-exp (> now (+ claim-exp leeway))) (fail "Token is expired" :exp)
      (and claim-nbf (< now (- claim-nbf leeway))) (fail "Token is not yet valid" :nbf)
      (and iss (not ((as-set iss) claim-iss))) (fail "Issuer does not match" :iss)
      (and aud (empty? (filter (as-set aud) (as-set claim-aud)))) (fail "Audience does not match" :aud)
      :else claims)))

(defn decode-header [token]
  (util/parse-jose-header (first (str/split token #"\." 2))))

;; Only RSA and EC private keys sign here and :alg has no default, whereas buddy also signs HMAC
;; algorithms with a secret and defaults :alg to :hs256.
(defn sign [claims key {:keys [alg header]}]
  (let [signer (cond
                 (instance? RSAPrivateKey key) (RSASSASigner. ^RSAPrivateKey key)
                 (instance? ECPrivateKey key) (ECDSASigner. ^ECPrivateKey key)
                 :else (throw (ex-info "Unsupported signing key" {:alg alg})))
        jws (JWSObject. (JWSHeader/parse ^String (header-json header {"alg" (jose-name alg)}))
                        ;; Claims go to JSON as given, whereas buddy first turns date values of
                        ;; :exp, :nbf and :iat into epoch seconds.
                        (Payload. ^String (cheshire/generate-string claims)))]
    (.sign jws signer)
    (.serialize jws)))

(defn unsign [token key {:keys [alg] :as opts}]
  (let [jws (try (JWSObject/parse token) (catch Exception _ (fail "Message seems corrupt or manipulated" :signature)))
        verifier (cond
                   (instance? RSAPublicKey key) (RSASSAVerifier. ^RSAPublicKey key)
                   (instance? ECPublicKey key) (ECDSAVerifier. ^ECPublicKey key)
                   :else (fail "Unsupported verification key" :signature))]
    (when-not (and (= (jose-name alg) (.getName (.getAlgorithm (.getHeader jws))))
                   (try (.verify jws verifier) (catch JOSEException _ false)))
      (fail "Message seems corrupt or manipulated" :signature))
    (validate-claims (cheshire/parse-string (str (.getPayload jws)) true) opts)))

;; Neither :alg nor :enc has a default and :zip is ignored, whereas buddy defaults to :dir with
;; :a128cbc-hs256 and can compress.
(defn encrypt [claims key {:keys [alg enc header]}]
  (let [encrypter (cond
                    (and (bytes? key) (= :dir alg)) (DirectEncrypter. ^bytes key)
                    (bytes? key) (AESEncrypter. ^bytes key)
                    (instance? RSAPublicKey key) (RSAEncrypter. ^RSAPublicKey key)
                    (instance? ECPublicKey key) (ECDHEncrypter. ^ECPublicKey key)
                    :else (throw (ex-info "Unsupported encryption key" {:alg alg})))
        jwe (JWEObject. (JWEHeader/parse ^String (header-json header {"alg" (jose-name alg)
                                                                     "enc" (jose-name enc)}))
                        (Payload. ^String (cheshire/generate-string claims)))]
    (.encrypt jwe encrypter)
    (.serialize jwe)))

(defn decrypt [token key {:keys [alg enc] :as opts}]
  (let [jwe (try (JWEObject/parse token) (catch Exception _ (fail "Message seems corrupt or manipulated" :signature)))
        decrypter (cond
                    (and (bytes? key) (= :dir alg)) (DirectDecrypter. ^bytes key)
                    (bytes? key) (AESDecrypter. ^bytes key)
                    (instance? RSAPrivateKey key) (RSADecrypter. ^RSAPrivateKey key)
                    (instance? ECPrivateKey key) (ECDHDecrypter. ^ECPrivateKey key)
                    :else (fail "Unsupported decryption key" :header))
        header (.getHeader jwe)]
    (when-not (and (= (jose-name alg) (.getName (.getAlgorithm header)))
                   (= (jose-name enc) (.getName (.getEncryptionMethod header))))
      (fail "Token header does not match the expected algorithms" :header))
    (try
      (.decrypt jwe decrypter)
      (catch JOSEException _
        (fail "Message seems corrupt or manipulated" :signature)))
    (validate-claims (cheshire/parse-string (str (.getPayload jwe)) true) (dissoc opts :alg :enc))))
