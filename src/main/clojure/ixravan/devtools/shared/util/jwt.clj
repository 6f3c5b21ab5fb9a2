;; Builds and reads JWT tokens from a keyring of key entries. make-jwt encrypts any private claims
;; into a JWE and, when public claims are given, signs them into a JWS that carries that JWE under
;; the :? claim. unsign-jws picks a verification key from the header's kid and alg through the keys
;; namespace. unpack-jwt dispatches on token type: a JWS is verified through unsign-jws, then any
;; nested :? token is decrypted and merged in. Keyrings come from raw maps through init-keyring or
;; from a JWKS response through jwks->keyring.
(ns ^{:doc "JWT utilities. Use make-jwt, unpack-jwt and unsign-jws to create and verify tokens.

  When you use make-jwt, any private claims are encrypted per JWE standard. What you
  get is encrypted token that can be decrypted by someone using same shared secret.

   If there are public claims, those claims are signed per JWS standard, and
   they can be verified with unsign-jws.

  When both private and public claims are present, private claims JWE token added to public
  claims as key ? and signed.

  unpack-jwt returns unencrypted and verified claims merged, with private claims taking precedence.

  Function unsign-jws validates and returns public claims only. This is for callers
  that have a verification key (for example EdDSA or RSA public key) but do not have
  a shared secret to access private data.

  The keys to use are specified by keyring parameter, which is a vector or key.

   Each key needs to specify ':kid' (key ID). Use ':secret' for symmetric JWE keys,
   or ':public-key' and optionally ':private-key' for JWS keys. You may specify ':alg'
   and/or ':use' to constrain key capabilities.

   make-jwt selects signing and encryption keys automatically from the keyring.
   For signing, algorithms are tried in preference order: EdDSA, EC (ES256/384/512),
   PSS (PS256/384/512), RSA (RS256/384/512). For encryption, :dir is preferred,
   then RSA-OAEP variants.
   unsign-jws supports :eddsa, RSA/PS, and EC algorithms when matching keys are present in keyring.
   You can also build a keyring from a JWKS endpoint via jwks->keyring.

   See ixravan.devtools.shared.util.jwt.keys for security properties (algorithm substitution,
   alg=none, and crafted kid/alg attacks are all blocked by the keyring design).

   See ixravan.crypto.keygen for key generation."}
  ixravan.devtools.shared.util.jwt
  (:require [buddy.sign.jwt :as jwt]
            [buddy.sign.util :as util]
            [clj-time.coerce :as tcc]
            [clj-time.core :as tc]
            [medley.core :as m]
            [ixravan.devtools.shared.util.jwt.internal :as internal]
            [ixravan.devtools.shared.util.jwt.keys :as keys]))

(defn init-keyring
  "Build a keyring of KeyEntry records from raw key description maps.
   Already-constructed KeyEntry records are passed through unchanged.
   Resolves PEM strings, Base64-URL secrets, and JWK components."
  [keyring]
  ;; The satisfies? check lets an already-built keyring be passed in again without rebuilding
  ;; entries; raw maps get false here, while jwks->keyring passes true.
  (mapv #(if (satisfies? keys/JWKey %) % (keys/new-key % false)) keyring))

(defn extract-jwt [jwt]
  ;; The regex needs three dot-separated non-empty parts; with no match the result is nil. The
  ;; header and payload are only decoded here and the signature is never checked.
  (when-let [[_ header payload] (re-find #"([^.]+)\.([^.]+)\.([^.]+)" jwt)]
    {:jwt     jwt
     :header  (util/parse-jose-header (.getBytes header "utf-8"))
     :payload (internal/base64-decode-object payload)}))

(defn jwks->keyring
  "Builds keyring for JWS verification from a JWKS URI. Limits keys to validate/decrypt.

  get-url is a function that will return a response for URL with JSON decoded"
  [jwks-uri get-url]
  ;; Keys are read from [:body :keys] of the response, so a response without them yields an empty
  ;; keyring.
  (mapv #(keys/new-key % true) (get-in (get-url jwks-uri) [:body :keys])))

(defn claims
  "Standard claims."
  [duration issuer aud]
  ;; :iat and :exp are epoch seconds; with a one-hour duration at epoch 1000, :exp becomes 4600.
  (let [claims-map {:iss issuer :iat (tcc/to-epoch (tc/now))}
        exp        (when-some [d duration]
                     (tcc/to-epoch (tc/plus (tc/now) d)))]
    ;; assoc-some leaves out :exp when duration is nil and :aud when aud is nil.
    (m/assoc-some claims-map :exp exp :aud aud)))

(defn make-jwt
  "Make a JWS or JWE or JWS(JWE(claims)) JWT.

  If private claims, then JWE is formed.
  If public claims is not nil, JWS is formed.

  Keyring coll of JWKey objects."
  [public-claims private-claims keyring]
  ;; The encryption key is looked up even when there are no private claims to encrypt.
  (let [{jwe-key :key
         jwe-alg :alg
         jwe-enc :enc} (keys/find-encryption-key keyring)
        jwe     (when (not-empty private-claims)
                  (internal/jwe-encrypt private-claims jwe-key jwe-alg jwe-enc))]
    ;; Without public claims only the JWE is returned, which is nil when private claims are empty
    ;; too.
    (if (nil? public-claims)
      jwe
      (let [{jws-key :key
             jws-alg :alg} (keys/find-signing-key keyring)
            claims   (if jwe (assoc public-claims :? jwe) public-claims)]
        (internal/jws-sign claims
                           (keys/signing-key jws-key)
                           jws-alg
                           {:kid (keys/kid jws-key)
                            :typ "JWS"})))))

(defn unsign-jws
  "Validates signed JWS token and returns the claims. Throws an error if not a JWS token.

  This is useful instead of unpack-jwt when you know there's encrypted content in JWT and
  you don't have the key for it or you don't care about the encrypted content.

  This function will not attempt to decrypt it, and will return only the public, signed claims.

  Optional opts map is forwarded to buddy's unsign for claim validation
  (e.g. :leeway, :now, :iss, :aud)."
  ([jwt keyring]
   (unsign-jws jwt keyring {}))
  ([jwt keyring opts]
   (let [{:keys [typ alg] :as header} (jwt/decode-header jwt)]
     ;; The token type is checked before any key lookup, so non-JWS tokens throw without touching
     ;; the keyring.
     (if (= :jws (internal/token-type jwt))
       (let [key-entry (keys/validated-header-key
                         (:kid header)
                         #(keys/can-verify? % alg)
                         keyring)]
         ;; The header's alg is passed to buddy; opts are merged after it, so a caller-supplied
         ;; :alg takes its place.
         (jwt/unsign jwt (keys/verification-key key-entry) (merge {:alg alg} opts)))
       (internal/th (format "The token is not a JWS token, typ=%s" typ))))))

(defn unpack-jwt
  "Unpacks JWS/JWE JWT

  Keyring is a list of key specs.

  Optional opts map is forwarded to buddy's unsign for claim validation
  (e.g. :leeway, :now, :iss, :aud)."
  ([jwt keyring]
   (unpack-jwt jwt keyring {}))
  ([jwt keyring opts]
   (case (internal/token-type jwt)
     :jws (let [{jwe-token :? :as ret} (unsign-jws jwt keyring opts)]
            ;; :? is removed and the decrypted claims are merged last, so private claims win over
            ;; public ones with the same key.
            (merge (dissoc ret :?)
                   (when jwe-token (internal/decrypt-jwe jwe-token keyring))))
     :jwe (internal/decrypt-jwe jwt keyring)
     ;; Any other token type throws, reporting the header's typ.
     (internal/th (format "Unknown typ=%s" (:typ (jwt/decode-header jwt)))))))
