;; Stand-in for buddy.sign.util, which no registry here serves: reads a JOSE header.
(ns buddy.sign.util
  (:require [buddy.core.codecs :as codecs]
            [cheshire.core :as cheshire]
            [clojure.string :as str])
  (:import (java.nio.charset StandardCharsets)))

(defn parse-jose-header
  "The header from its URL-safe base64 form (string or bytes), with :alg and :enc as lowercase keywords."
  [data]
  (let [header (cheshire/parse-string (String. (codecs/b64->bytes data true) StandardCharsets/UTF_8) true)]
    (cond-> header
      (:alg header) (update :alg (comp keyword str/lower-case))
      (:enc header) (update :enc (comp keyword str/lower-case)))))
