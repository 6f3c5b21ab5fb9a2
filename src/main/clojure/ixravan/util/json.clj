;; JSON reading and writing, handed on to cheshire.
(ns ixravan.util.json
  (:require [cheshire.core :as cheshire]))

(defn generate-string
  ([data] (cheshire/generate-string data))
  ([data options] (cheshire/generate-string data options)))

(defn parse-string
  "Parses JSON text with keyword keys."
  [s]
  (cheshire/parse-string s true))
