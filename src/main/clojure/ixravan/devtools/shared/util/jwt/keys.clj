;; Turns key description maps, holding PEM strings, JWK fields, Java keys or Base64-URL secrets,
;; into KeyEntry records and chooses among them for JWS and JWE work. new-key resolves the key
;; material and derives candidate algorithms from the key type, curve and secret length. It then
;; trims capabilities by use, key_ops and the foreign-key flag, and stores the result as an
;; algorithm-to-capability map that every JWKey query reads. The algorithm and curve tables are
;; built once at load time and are only read afterwards. find-signing-key and find-encryption-key
;; pick a key by fixed preference lists, while validated-header-key requires exactly one key to
;; match a header kid and a predicate supplied by the caller.
(ns ^{:doc "Key management for JWT operations.\n\n   Defines the JWKey protocol and KeyEntry record. Every entry in a keyring\n   is a KeyEntry \u2014 use new-key to build one from a plain map.\n\n   KeyEntry is a defrecord and therefore supports keyword access,\n   destructuring, select-keys, and assoc just like a regular map.\n\n   ## Algo-map design\n\n   Each KeyEntry stores an algo-map: a map from algorithm keyword to the set\n   of capabilities that algorithm has with this key's material. For example,\n   an unconstrained RSA key pair produces:\n\n       {:rs256 #{:sign :verify}, :ps256 #{:sign :verify}, ...\n        :rsa-oaep #{:encrypt :decrypt}, :rsa-oaep-256 #{:encrypt :decrypt}, ...}\n\n   This replaces the old design of separate capabilities + supported-algs sets,\n   which allowed nonsensical combinations (e.g. claiming a key 'can verify\n   RSA-OAEP' when RSA-OAEP is a JWE algorithm). The algo-map ties each\n   capability to the specific algorithm it applies to.\n\n   Algorithms with no realized capabilities are omitted from the map.\n\n   ## Security properties\n\n   The keyring design guards against JWT algorithm substitution attacks:\n\n   - **alg=none**: blocked because :none is never in any key's algo-map\n     (computed from key material at construction time, not from token headers).\n     Additionally, buddy-sign has no :none entry in its signers map, so\n     verification would fail at that layer too.\n\n   - **Algorithm confusion (e.g. HMAC with RSA public key)**: blocked because\n     can-verify? checks that the token's alg is in the key's algo-map with\n     :verify capability. HMAC algorithms (:hs256/384/512) never appear in\n     any algo-map \u2014 they are not in accepted-jws-alg. An RSA key cannot be\n     selected for HMAC verification.\n\n   - **Crafted kid to select wrong key type**: blocked because validated-header-key\n     filters by both kid AND a capability predicate (e.g. can-verify? with the\n     token's alg). A key must genuinely support the claimed algorithm based on its\n     actual key type.\n\n   - **Missing kid**: validated-header-key falls back to predicate-only matching\n     when kid is absent, but still requires exactly one key to match. No algorithm\n     downgrade is possible since the predicate still checks algo-map.\n\n   The critical invariant is that the algo-map is derived from key material at\n   key construction time, never from anything in the token being verified."}
  ixravan.devtools.shared.util.jwt.keys
  (:require [buddy.core.certificates :as certificates]
            [buddy.core.codecs :as codecs]
            [buddy.core.keys :as buddy-keys]
            [clojure.set :as set]
            [clojure.string :as str]
            [medley.core :as m])
  (:import (java.security AlgorithmParameters PublicKey PrivateKey)
           (java.security.interfaces ECKey)
           (java.security.spec ECGenParameterSpec ECParameterSpec)
           (java.util Date)
           (org.bouncycastle.cert X509CertificateHolder)))

;;; algorithm tables

(def ^:private rsa-jws-algs
  #{:rs256 :rs512 :rs384 :ps384 :ps512 :ps256})

(def ^:private okp-jws-algs
  #{:eddsa})

(def ^:private ec-jws-algs
  #{:es384 :es256 :es512})

(def ^:private rsa-jwe-algs
  #{:rsa-oaep :rsa-oaep-256 :rsa1_5})

(def ^:private symmetric-jwe-algs
  #{:dir :a192kw :a256kw :a128kw})

;; Union of the RSA, OKP and EC signature sets; HMAC algorithms are in none of them, so no computed
;; set ever offers them.
(def ^:private accepted-jws-alg
  (reduce into #{} [rsa-jws-algs okp-jws-algs ec-jws-algs]))

(def ^{:private true
       :doc "Table alg -> capability -> required_keys"}
  alg-table
  ;; Each algorithm maps capability to the set of fields that must be non-nil in the resolved key
  ;; map; alg-map checks these. RSA JWE encryption needs only the public key, and decryption only
  ;; the private key.
  (merge (zipmap rsa-jwe-algs
                 (repeat {:encrypt #{:public-key}
                          :decrypt #{:private-key}}))
         ;; All signature algorithms share one shape: signing needs :private-key and verifying
         ;; needs :public-key, so a key with only a public part ends up verify-only.
         (zipmap (concat rsa-jws-algs okp-jws-algs ec-jws-algs)
                 (repeat {:sign   #{:private-key}
                          :verify #{:public-key}}))
         ;; Symmetric key management needs :secret in both directions. An algorithm absent from
         ;; this table is looked up as {} by alg-map and so gets no capabilities.
         (zipmap symmetric-jwe-algs
                 (repeat {:encrypt #{:secret}
                          :decrypt #{:secret}}))))

(defn- jws-algs-for-kty
  "Returns the set of JWS algorithms compatible with the given key type.
   Handles nil, string, and keyword kty values case-insensitively."
  [kty]
  ;; A nil kty leaves the type unknown, so every accepted signature algorithm stays a candidate; an
  ;; unrecognised type such as "oct" yields the empty set.
  (if (nil? kty)
    accepted-jws-alg
    (case (str/upper-case (name kty))
      "RSA" rsa-jws-algs
      "OKP" okp-jws-algs
      "EC"  ec-jws-algs
      #{})))

(def ^{:private true
       :doc "Pre-computed map from EllipticCurve to JWS algorithm set.
   Built once at load time from the known EC curves."}
  ec-curve->algs
  (let [curve-name->algs {"P-256"     #{:es256}
                          "secp256k1" #{:es256}
                          "P-384"     #{:es384}
                          "P-521"     #{:es512}}]
    (into {}
          (map (fn [[curve-name algs]]
                 ;; Each curve name is resolved through the provider named "BC", which must be
                 ;; registered when this namespace loads or getInstance throws. The resulting
                 ;; EllipticCurve objects become the map keys, so lookups depend on EllipticCurve
                 ;; equality rather than on curve names.
                 (let [params (AlgorithmParameters/getInstance "EC" "BC")]
                   (.init params (ECGenParameterSpec. curve-name))
                   [(.getCurve ^ECParameterSpec (.getParameterSpec params ECParameterSpec))
                    algs])))
          curve-name->algs)))

(defn- ec-algs-for-public-key
  "Returns the EC JWS algorithm set narrowed by curve of the public key.
   Falls back to the full ec-jws-algs set if curve cannot be determined."
  [public-key]
  ;; Non-EC keys, nil keys and curves not in ec-curve->algs all fall through to the full EC set.
  ;; For example, a P-384 key yields #{:es384} only, while an unlisted curve yields all three ES
  ;; algorithms.
  (or (when (instance? ECKey public-key)
        (-> ^ECKey public-key
            (.getParams)
            (.getCurve)
            (ec-curve->algs)))
      ec-jws-algs))

(def ^{:private true
       :doc "Maps JWE enc algorithm to required CEK byte length."}
  enc-cek-sizes
  {:a128cbc-hs256 32
   :a192cbc-hs384 48
   :a256cbc-hs512 64
   :a128gcm       16
   :a192gcm       24
   :a256gcm       32})

(defn- symmetric-algs-for-secret
  "Returns the set of JWE key-management algorithms a symmetric secret supports,
   based on its byte length."
  [^bytes secret]
  ;; Only 16, 24 and 32 byte secrets are accepted; case has no default clause, so any other length
  ;; throws IllegalArgumentException during new-key. For example, a 32-byte secret yields #{:dir
  ;; :a256kw}.
  (case (alength secret)
    16 #{:dir :a128kw}
    24 #{:dir :a192kw}
    32 #{:dir :a256kw}))

(defn compatible-enc?
  "Returns true if the given secret byte[] is the right length for the enc algorithm.
   For non-:dir key management algorithms this is irrelevant (CEK is generated)."
  [^bytes secret enc]
  ;; An enc missing from enc-cek-sizes gives nil, which never equals a length, so the result is
  ;; false. A 32-byte secret matches :a256gcm and :a128cbc-hs256 but not :a128gcm.
  (= (alength secret) (enc-cek-sizes enc)))

;;; helpers

(defn- lowercase-kw
  "Converts a string or keyword to a lowercase keyword, returns nil for nil."
  [x]
  ;; Nil input stays nil through some->. "RS256" and :RS256 both become :rs256, which is how alg
  ;; strings from JWKs or headers meet the lowercase tables.
  (some-> x name str/lower-case keyword))

;;; protocol

(defprotocol JWKey
  (decryption-key [k]
    "Returns the key material for JWE decryption: byte[] for :dir, PrivateKey for RSA-OAEP, or nil.")
  (signing-key [k]
    "Returns the java.security.PrivateKey for JWS signing, or nil.")
  (can-sign? [k alg]
    "Can this key create a JWS signature with the given algorithm?")
  (kid [k]
    "Returns the key ID string.")
  (can-verify? [k alg]
    "Can this key verify a JWS signed with the given algorithm?")
  (encryption-key [k]
    "Returns the key material for JWE encryption: byte[] for :dir, PublicKey for RSA-OAEP, or nil.")
  (verification-key [k]
    "Returns the java.security.PublicKey for JWS verification, or nil.")
  (can-decrypt? [k alg enc]
    "Can this key decrypt a JWE with the given alg and enc?")
  (supported-algs [k]
    "Returns the map of algorithm to capability set for this key.
     Each entry is {alg #{:sign :verify :encrypt :decrypt}} based on
     key material, :kty, :alg constraint, :use, and :key_ops.")
  (can-encrypt? [k alg enc]
    "Can this key encrypt a JWE with the given alg and enc?"))

;;; key entry

(defrecord KeyEntry [kid algo-map public-key private-key secret]
  JWKey
  ;; Material is returned only when at least one algorithm grants :decrypt. The secret wins over
  ;; the private key, so an entry holding both returns the byte[].
  (decryption-key [this]
    (if (some :decrypt (vals algo-map))
      (or secret private-key)
      nil))
  ;; Same gate for :encrypt, with the secret taking precedence over the public key.
  (encryption-key [this]
    (if (some :encrypt (vals algo-map))
      (or secret public-key)
      nil))
  ;; The signing and verification getters check whether any algorithm grants the capability, not a
  ;; particular one; can-sign? and can-verify? answer for a specific alg.
  (signing-key [this]
    (if (some :sign (vals algo-map))
      private-key
      nil))
  (verification-key [this]
    (if (some :verify (vals algo-map))
      public-key
      nil))
  ;; For :dir the secret is the content key itself, so its length must fit enc; other algorithms
  ;; ignore enc. The result is a truthy capability keyword or a falsey value, not a strict boolean.
  (can-encrypt? [this op-alg op-enc]
    (and (get-in algo-map [op-alg :encrypt])
         (or (not= op-alg :dir) (compatible-enc? secret op-enc))))
  (can-decrypt? [this op-alg op-enc]
    (and (get-in algo-map [op-alg :decrypt])
         (or (not= op-alg :dir) (compatible-enc? secret op-enc))))
  ;; boolean turns the lookup into true or false; any algorithm absent from algo-map, such as :none
  ;; or :hs256, gives false.
  (can-sign? [this op-alg]
    (boolean (get-in algo-map [op-alg :sign])))
  (can-verify? [this op-alg]
    (boolean (get-in algo-map [op-alg :verify])))
  (supported-algs [this]
    algo-map)
  (kid [this]
    kid))

;; Wraps the bare Base64 DER text of an x5c entry in PEM armour so the certificate parser can read
;; it.
(defn- ^X509CertificateHolder parse-certificate [b64-encoded]
  (certificates/str->certificate
    (format "-----BEGIN CERTIFICATE-----\n%s\n-----END CERTIFICATE-----"
            b64-encoded)))

(defn jwk->public-key
  "Transforms JWK key description to a public key for validating JWTs, checks certificate expiry."
  [jwk]

  ;; Only the first x5c certificate is inspected. With no x5c every step yields nil and no expiry
  ;; check happens.
  (let [cert (some-> (get-in jwk [:x5c 0]) parse-certificate)
        valid (some-> ^X509CertificateHolder cert (.isValidOn (Date.)))
        expired (some-> valid (= false))]

    ;; expired is true only when isValidOn returned false, meaning the current time lies outside
    ;; the certificate's validity window. The exception carries the jwk and is thrown before any
    ;; key conversion.
    (when expired
      (throw (ex-info "Key certificate expired" {:jwk jwk})))

    ;; The JWK-to-key conversion itself is left to buddy, and runs only after the certificate check
    ;; passes.
    (buddy-keys/jwk->public-key jwk)))

(defn- resolve-public-key
  "Resolves :public-key from the key map. If :kty is present and :public-key is not
   already a Java key, derives it via JWK conversion. PEM strings are parsed.
   Returns the map with :public-key assoc'd to the resolved value (or nil)."
  [{:keys [public-key kty] :as m}]
  (assoc m :public-key
    (cond
      ;; A Java PublicKey passes through untouched, even when JWK fields are also present.
      (instance? PublicKey public-key)
      public-key

      ;; JWK with kty: convert via JWK format
      (and kty (not (string? public-key)))
      ;; Any conversion failure, including the expired-certificate exception from jwk->public-key,
      ;; is caught and leaves :public-key nil. The entry then gets no :verify or :encrypt
      ;; capability instead of failing construction.
      (try
        (jwk->public-key m)
        (catch Exception _ nil))

      (string? public-key)
      (buddy-keys/str->public-key public-key)

      :else nil)))

(defn- resolve-private-key
  "Resolves :private-key \u2014 parses PEM strings, passes Java keys through.
   Returns the map with :private-key assoc'd to the resolved value (or nil)."
  [{:keys [private-key] :as m}]
  (assoc m :private-key
    (cond
      (instance? PrivateKey private-key) private-key
      (string? private-key) (buddy-keys/str->private-key private-key)
      :else nil)))

(defn- resolve-secret
  "Resolves :secret \u2014 Base64-URL decodes strings, passes byte arrays through.
   Returns the map with :secret assoc'd to the resolved value (or nil)."
  [{:keys [secret] :as m}]
  (assoc m :secret
    (cond
      (bytes? secret) secret
      ;; The true argument selects the URL-safe Base64 alphabet.
      (string? secret) (codecs/b64->bytes secret true)
      :else nil)))

(defn- compute-supported-algs
  "Computes the full supported algorithms set from key type, key material, and secret.
   Returns all algorithms the key could support based purely on its type and material,
   before any use/key_ops policy pruning."
  [{:keys [kty public-key secret]}]
  ;; Asymmetric algorithms are considered only when there is a public key or an explicit kty, so a
  ;; map holding only a secret starts from the empty set. An EC kty, string or keyword in any case,
  ;; is narrowed by the actual curve: with a P-256 public key only :es256 survives.
  (let [algs (if (or public-key (some? kty))
               (if (and kty (.equalsIgnoreCase "EC" (name kty)))
                 (ec-algs-for-public-key public-key)
                 (jws-algs-for-kty kty))
               #{})
        algs (if secret (into algs (symmetric-algs-for-secret secret)) algs)
        algs (if (= (some-> kty name str/upper-case) "RSA")
               ;; RSA JWE algorithms are added only for an RSA kty, not for a bare public key.
               ;; Whether they get :encrypt or :decrypt is decided later by alg-map from the
               ;; material present.
               (into algs rsa-jwe-algs)
               algs)]
    algs))

(defn- use-policy
  "Determine capabilities base on use policy claims on key spec"
  [use key-ops]
  ;; Empty or absent key_ops means all four capabilities, and wrapKey and unwrapKey count as
  ;; encrypt and decrypt. Example: use "sig" with no key_ops gives #{:sign :verify}; use "enc" with
  ;; key_ops ["sign" "wrapKey"] gives #{:encrypt}.
  (let [key-ops (or (seq key-ops) ["encrypt" "decrypt" "sign" "verify"])
        caps    (into #{} (map {"encrypt"   :encrypt
                                "decrypt"   :decrypt
                                "wrapKey"   :encrypt
                                "unwrapKey" :decrypt
                                "sign"      :sign
                                "verify"    :verify})
                      key-ops)]
    ;; use is matched case-insensitively; nil or any other value leaves the key_ops capabilities
    ;; unchanged.
    (case (lowercase-kw use)
      :enc (disj caps :sign :verify)
      :sig (disj caps :encrypt :decrypt)
      caps)))

(defn- alg-map
  "Produce map of alg -> capability set, omitting algs with no capabilities."
  [algs caps m]
  (let [alg->desc (zipmap algs (map #(alg-table % {}) algs))
        cap-set   (fn [desc]
                    (into #{}
                          ;; A capability survives only if the policy allows it and every field
                          ;; alg-table requires is non-nil in m. Example: an RSA key with only a
                          ;; public part and caps #{:verify :encrypt} gets :rs256 #{:verify} and
                          ;; :rsa-oaep #{:encrypt}.
                          (keep (fn [[cap ks]]
                                  (when (and (caps cap)
                                             (every? #(get m %) ks))
                                    cap)))
                          desc))]
    (into {}
          ;; Algorithms left with an empty set are removed, so any algorithm present in algo-map
          ;; has at least one usable capability.
          (remove (comp empty? val))
          (update-vals alg->desc cap-set))))

(defn new-key
  "Builds a KeyEntry from a key description map.

   Resolves public/private keys from PEM strings or JWK components (:kty),
   decodes Base64-URL secrets, then follows this computation order:

   1. Compute all supported algs from key type + material
      (or start from #{:alg} when :alg is explicitly set)
   2. Determine allowed capabilities from :use and :key_ops via use-policy
   3. Build algo-map: for each alg, check which capabilities are both
      policy-allowed and have the required key material present

   When foreign-key? is true, capabilities are restricted to #{:verify :encrypt},
   preventing use for signing. And no symmetric keys either. This is used for JWKS-loaded keys to guard
   against a malicious JWKS endpoint."
  [key-map foreign-key?]
  ;; Resolution runs first so the policy and algorithm steps see Java keys and byte[] instead of
  ;; strings. resolve-public-key reads :kty and the JWK fields from this same map.
  (let [m      (-> key-map
                   (resolve-public-key)
                   (resolve-private-key)
                   (resolve-secret))
        {:keys [alg use private-key public-key secret]
         key-ops :key_ops} m
        caps   (use-policy use key-ops)
        caps   (if foreign-key?
                 ;; Foreign keys can never sign or decrypt, whatever their use or key_ops claim.
                 ;; Their secret is also cleared before algorithms are computed, so no symmetric
                 ;; algorithm is ever offered for them.
                 (set/intersection caps #{:encrypt :verify})
                 caps)
        secret (if foreign-key? nil secret)
        m      (assoc m :secret secret)
        algs   (if alg
                 #{(lowercase-kw alg)}
                 ;; An explicit :alg replaces the computation and limits the key to that one
                 ;; algorithm. An alg missing from alg-table, such as HS256, leaves algo-map empty.
                 (compute-supported-algs m))]

    ;; kid comes straight from the input map and may be nil. The stored secret is the one already
    ;; cleared for foreign keys.
    (->KeyEntry (:kid m)
                (alg-map algs caps m)
                public-key private-key secret)))

;;; algorithm/key selection

(def ^{:private true
       :doc "Enc algorithms in preference order for JWE encryption.
   One entry per distinct CEK byte length (16, 24, 32, 48, 64) since
   `compatible-enc?` only checks secret length — algorithms sharing
   a CEK size are interchangeable and only the preferred one is kept."}
  preferred-enc-algs
  [:a256gcm :a192gcm :a128gcm :a192cbc-hs384 :a256cbc-hs512])

(def ^{:private true
       :doc "Key-management algorithms in preference order for JWE encryption.
   :dir (symmetric) is preferred; RSA-OAEP variants are fallback."}
  preferred-jwe-algs
  [:dir :rsa-oaep-256 :rsa-oaep :rsa1_5])

(def ^{:private true
       :doc "Default enc algorithm for RSA-OAEP key management.
   For RSA algs, the CEK is randomly generated (any enc works with any RSA key),
   so we always pick the strongest GCM variant."}
  default-rsa-enc
  :a256gcm)

(def ^{:private true
       :doc "JWS algorithms in preference order for signing.
   EdDSA first, then EC, then PSS, then PKCS#1 v1.5 RSA."}
  preferred-jws-algs
  [:eddsa :es256 :es384 :es512 :ps256 :ps384 :ps512 :rs256 :rs384 :rs512])

(defn find-signing-key
  "Finds a key and algorithm for JWS signing from the keyring.
   Tries algorithms in preference order: EdDSA, EC, PSS, RSA.
   Returns {:key k :alg alg} or nil if no suitable key is found."
  [keyring]
  ;; The outer loop runs over algorithms, so algorithm preference beats keyring order. With
  ;; [rsa-key p256-key] the EC key is returned with :es256; among keys sharing an algorithm, the
  ;; first in the keyring wins.
  (some (fn [alg]
          (when-let [k (m/find-first #(can-sign? % alg) keyring)]
            {:key k :alg alg}))
        preferred-jws-algs))

(defn find-encryption-key
  "Finds a key, algorithm, and enc for JWE encryption from the keyring.
   Tries :dir first (with enc preference based on secret length), then RSA-OAEP as fallback.
   Returns {:key k :alg alg :enc enc} or nil if no suitable key is found."
  [keyring]
  ;; :dir is tried across every enc before any RSA algorithm. A 32-byte secret therefore returns
  ;; :a256gcm, a 24-byte one :a192gcm and a 16-byte one :a128gcm.
  (some (fn [alg]
          (if (= alg :dir)
            (some (fn [enc]
                    (when-let [k (m/find-first #(can-encrypt? % :dir enc) keyring)]
                      {:key k :alg :dir :enc enc}))
                  preferred-enc-algs)
            ;; For RSA algorithms can-encrypt? ignores enc, so default-rsa-enc only sets the enc
            ;; reported alongside the chosen key.
            (when-let [k (m/find-first #(can-encrypt? % alg default-rsa-enc) keyring)]
              {:key k :alg alg :enc default-rsa-enc})))
        preferred-jwe-algs))

;;; key selection

(defn- assert-not-ambiguous
  [kid more]
  ;; more is the tail after the first match, so the reported count is its length plus one; nil more
  ;; means there is at most one match.
  (when more
    (throw (ex-info (format "Ambiguous keyring: %d keys match%s"
                            (inc (count more))
                            (if kid
                              (str " kid=" kid)
                              ""))
                    {:type :validation :cause :keys}))))

(defn- assert-key-found
  [kid k]
  (when (nil? k)
    (throw (ex-info (format "No valid key found%s"
                            (if kid
                              (str " for kid=" kid)
                              ""))
                    {:type :validation :cause :keys}))))

(defn validated-header-key
  "Selects a unique key from keyring matching kid (when present) and predicate.
   When kid is present, filters by kid + predicate. When kid is absent, filters
   by predicate only. Throws if no key matches or multiple keys match."
  [header-kid pred keyring]
  (let [pred (if header-kid ; with a kid, match it as well as pred; else pred alone
               ;; kid is compared with = against the entry's kid, so an entry without a kid never
               ;; matches a header that has one.
               (every-pred #(= header-kid (kid %)) pred)
               pred)
        [k & more] (filterv pred keyring)]
    ;; The ambiguity check runs first; when nothing matches, more is also nil, so only
    ;; assert-key-found throws. Example: no kid and two keys passing can-verify? for :rs256 throws
    ;; "Ambiguous keyring: 2 keys match". Both errors carry {:type :validation :cause :keys}.
    (assert-not-ambiguous header-kid more)
    (assert-key-found header-kid k)
    k))
