;; Builds an RSA 2048 key pair and a P-256 key pair, and makes keyrings from PEM text, from a
;; symmetric secret and from key objects. It then checks nested tokens, verification through a JWKS
;; keyring, and refusals, each refusal named by the :cause in the exception data.
(ns ixravan.devtools.shared.util.jwt-test
  (:require [clj-time.core :as tc]
            [clojure.string :as str]
            [clojure.test :refer [deftest is testing]]
            [ixravan.devtools.shared.util.jwt :as jwt]
            [ixravan.devtools.shared.util.jwt.keys :as keys]
            [ixravan.util.data :as data])
  (:import (com.nimbusds.jose.jwk RSAKey$Builder)
           (java.security KeyPairGenerator)
           (java.security.spec ECGenParameterSpec)
           (java.util Base64)))

(defn- key-pair [algorithm spec]
  (.generateKeyPair (doto (KeyPairGenerator/getInstance algorithm) (.initialize spec))))

(def rsa (key-pair "RSA" (java.security.spec.RSAKeyGenParameterSpec. 2048 java.security.spec.RSAKeyGenParameterSpec/F4)))
(def ec (key-pair "EC" (ECGenParameterSpec. "secp256r1")))

(defn- pem [type key]
  ;; The MIME encoder breaks the base64 into lines, as PEM bodies are written.
  (str "-----BEGIN " type "-----\n" (.encodeToString (Base64/getMimeEncoder) (.getEncoded key)) "\n-----END " type "-----\n"))

(def keyring
  ;; The symmetric key is the 32 bytes 0 to 31, given as URL-safe base64.
  (jwt/init-keyring [{:kid "rsa" :kty "RSA" :public-key (pem "PUBLIC KEY" (.getPublic rsa)) :private-key (pem "PRIVATE KEY" (.getPrivate rsa))}
                     {:kid "sym" :secret (data/b64-urlsafe (byte-array (range 32)))}]))

;; These keys are passed as key objects instead of PEM text.
(def ec-keyring (jwt/init-keyring [{:kid "ec" :kty "EC" :public-key (.getPublic ec) :private-key (.getPrivate ec)}]))

(defn- refusal [f]
  ;; Returns nil when f succeeds, else the :cause of its ExceptionInfo; other exceptions are not
  ;; caught.
  (try (f) nil (catch clojure.lang.ExceptionInfo e (:cause (ex-data e)))))

(deftest makes-and-unpacks-nested-tokens
  ;; The first map is the public claims and the second the secret payload, so the token carries
  ;; both.
  (let [token (jwt/make-jwt (jwt/claims (tc/hours 1) "issuer" "audience") {:secret 42} keyring)
        public (jwt/unsign-jws token keyring {:iss "issuer" :aud "audience"})]
    (is (= {:iss "issuer" :aud "audience" :secret 42} (select-keys (jwt/unpack-jwt token keyring) [:iss :aud :secret])))
    ;; The private token-type is reached through its var. The :? claim of the unsigned token holds
    ;; the inner token, which must be a JWE.
    (is (= :jwe (#'ixravan.devtools.shared.util.jwt.internal/token-type (:? public))))
    ;; The outer token is signed with the RSA key, so its header names kid rsa and alg :ps256.
    (is (= {:kid "rsa" :typ "JWS" :alg :ps256} (:header (jwt/extract-jwt token))))
    ;; With nil claims, unpacking gives back only the secret payload.
    (is (= {:only 1} (jwt/unpack-jwt (jwt/make-jwt nil {:only 1} keyring) keyring)))))

(deftest verifies-with-a-jwks-keyring
  ;; The JSON object of the public RSA key is turned into a keyword map for the JWKS body.
  (let [jwk (into {} (map (fn [[k v]] [(keyword k) v])) (.toJSONObject (.build (RSAKey$Builder. (.getPublic rsa)))))
        jwks (jwt/jwks->keyring "https://issuer/jwks" (constantly {:body {:keys [(assoc jwk :kid "rsa" :use "sig")]}}))]
    (is (= {:a 1} (jwt/unsign-jws (jwt/make-jwt {:a 1} nil keyring) jwks)))
    ;; The JWKS keyring holds only a public key, so it offers no signing key.
    (is (nil? (keys/find-signing-key jwks)) "a foreign key cannot sign")))

(deftest refuses-foreign-tampered-and-expired-tokens
  (let [token (jwt/make-jwt {:a 1} nil ec-keyring)
        [header _ signature] (str/split token #"\.")
        other (jwt/init-keyring [{:kid "ec" :kty "EC" :public-key (.getPublic (key-pair "EC" (ECGenParameterSpec. "secp256r1")))}])]
    (is (= {:a 1} (jwt/unpack-jwt token ec-keyring)))
    (testing "another key"
      (is (= :signature (refusal #(jwt/unpack-jwt token other)))))
    (testing "tampered claims"
      ;; The claims are swapped for {"a":2} while the header and signature are kept.
      (is (= :signature (refusal #(jwt/unpack-jwt (str header "." (data/b64-urlsafe (.getBytes "{\"a\":2}")) "." signature) ec-keyring)))))
    (testing "no key with that kid"
      ;; The RSA keyring has no key with kid ec.
      (is (= :keys (refusal #(jwt/unpack-jwt token keyring)))))
    (testing "expired"
      ;; Claims that expire 10 seconds in the past must fail verification.
      (is (= :exp (refusal #(jwt/unsign-jws (jwt/make-jwt (jwt/claims (tc/seconds -10) "i" nil) nil keyring) keyring)))))
    (testing "a JWE is not a JWS"
      ;; A token with only a secret payload is a JWE and cannot be unsigned as a JWS.
      (is (= :jwt-type (refusal #(jwt/unsign-jws (jwt/make-jwt nil {:a 1} keyring) keyring)))))))
