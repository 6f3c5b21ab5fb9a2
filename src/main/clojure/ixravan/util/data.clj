;; Byte and stream helpers shared by the devtools code.
(ns ixravan.util.data
  (:import (java.io InputStream InputStreamReader PushbackReader Reader)
           (java.nio.charset StandardCharsets)
           (java.util Base64)))

(defn bom-aware-reader
  "A UTF-8 reader over `in` that drops a leading byte order mark."
  ^Reader [^InputStream in]
  ;; The PushbackReader lets the first character be put back when it is not a byte order mark.
  (let [reader (PushbackReader. (InputStreamReader. in StandardCharsets/UTF_8))
        c (.read reader)]
    ;; On an empty stream c is -1 and nothing is unread; only U+FEFF as the first decoded character
    ;; is dropped.
    (when (and (>= c 0) (not= c 0xFEFF))
      (.unread reader c))
    reader))

(defn b64-urlsafe
  "URL-safe base64 text of `data` bytes, without padding."
  [^bytes data]
  ;; For example, 32 bytes give 43 characters.
  (.encodeToString (.withoutPadding (Base64/getUrlEncoder)) data))
