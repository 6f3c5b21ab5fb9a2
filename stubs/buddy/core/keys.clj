;; Stand-in for buddy.core.keys, which no registry here serves: PEM and JWK public/private key
;; reading as this project calls it, done by BouncyCastle and nimbus-jose-jwt. Loading it registers
;; the BouncyCastle provider ("BC"), as the key code expects.
(ns buddy.core.keys
  (:import (com.nimbusds.jose.jwk AsymmetricJWK JWK)
           (java.io StringReader)
           (java.security Security)
           (org.bouncycastle.asn1.pkcs PrivateKeyInfo)
           (org.bouncycastle.asn1.x509 SubjectPublicKeyInfo)
           (org.bouncycastle.cert X509CertificateHolder)
           (org.bouncycastle.jce.provider BouncyCastleProvider)
           (org.bouncycastle.openssl PEMKeyPair PEMParser)
           (org.bouncycastle.openssl.jcajce JcaPEMKeyConverter)))

(when-not (Security/getProvider "BC")
  (Security/addProvider (BouncyCastleProvider.)))

(defn- read-pem [^String pem]
  (with-open [parser (PEMParser. (StringReader. pem))]
    (.readObject parser)))

(def ^:private converter (JcaPEMKeyConverter.))

(defn str->public-key [pem]
  (let [o (read-pem pem)]
    (.getPublicKey ^JcaPEMKeyConverter converter
                   (cond
                     (instance? SubjectPublicKeyInfo o) o
                     (instance? X509CertificateHolder o) (.getSubjectPublicKeyInfo ^X509CertificateHolder o)
                     (instance? PEMKeyPair o) (.getPublicKeyInfo ^PEMKeyPair o)
                     :else (throw (ex-info "No public key in PEM" {}))))))

;; Takes no passphrase argument, unlike buddy's, so an encrypted private-key PEM cannot be read
;; through this stub.
(defn str->private-key [pem]
  (let [o (read-pem pem)]
    (.getPrivateKey ^JcaPEMKeyConverter converter
                    (cond
                      (instance? PrivateKeyInfo o) o
                      (instance? PEMKeyPair o) (.getPrivateKeyInfo ^PEMKeyPair o)
                      :else (throw (ex-info "No private key in PEM" {}))))))

(defn jwk->public-key
  "The public key of a JWK given as a map with keyword keys (kty, n, e, crv, x, y, ...)."
  [jwk]
  (let [fields (into {} (keep (fn [[k v]] (when (or (string? v) (sequential? v)) [(name k) v]))) jwk)]
    (.toPublicKey ^AsymmetricJWK (JWK/parse ^java.util.Map fields))))
