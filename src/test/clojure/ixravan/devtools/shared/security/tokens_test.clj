;; Checks the token helpers. Plain tokens are the same for the same user and secret, salted tokens
;; differ on each call yet both kinds verify, and a wrong user or secret is refused. Random tokens
;; have 43 characters, bad or nil tokens fail to verify, and the TOTP sequence reads a secret as
;; text or bytes.
(ns ixravan.devtools.shared.security.tokens-test
  (:require [buddy.core.codecs :as codecs]
            [clojure.test :refer [deftest is]]
            [ixravan.devtools.shared.security.tokens :as tokens]))

(deftest makes-and-checks-tokens
  (let [token (tokens/b64-token "user-1" "secret")
        salted (tokens/b64-salted-token "user-1" "secret")]
    (is (= token (tokens/b64-token "user-1" "secret")))
    (is (tokens/valid-b64-token? token "user-1" "secret"))
    (is (not (tokens/valid-b64-token? token "user-2" "secret")))
    (is (not= salted (tokens/b64-salted-token "user-1" "secret")))
    (is (tokens/valid-b64-salted-token? salted "user-1" "secret"))
    (is (not (tokens/valid-b64-salted-token? salted "user-1" "other")))
    (is (= 43 (count (tokens/b64-random-token))))))

(deftest refuses-bad-tokens
  (is (not (tokens/valid-b64-token? "not base64!" "user-1" "secret")))
  (is (not (tokens/valid-b64-token? nil "user-1" "secret")))
  ;; A nil user makes token creation throw rather than return.
  (is (thrown? clojure.lang.ExceptionInfo (tokens/b64-token nil "secret"))))

(deftest totp-sequence-reads-string-and-byte-secrets-alike
  (let [secret (tokens/b64-random-token)
        [now before] (take 2 (tokens/b64-totp-seq secret))]
    (is (not= now before))
    ;; The decoded bytes of the same secret must give the same first two codes as the text form.
    (is (= [now before] (take 2 (tokens/b64-totp-seq (codecs/b64->bytes secret true)))))))
