;; Checks that the quality-gates template text is indented JSON (a newline followed by two spaces)
;; and that it parses back to exactly the map from generate-template.
(ns ixravan.devtools.shared.delta.code-health.ch-gates-test
  (:require [cheshire.core :as cheshire]
            [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [ixravan.delta.detectors.quality-gates :as quality-gates]
            [ixravan.devtools.shared.delta.code-health.ch-gates :as ch-gates]))

(deftest template-is-pretty-json-of-the-gates
  (let [text (ch-gates/template-as-string)]
    (is (str/includes? text "\n  "))
    (is (= (quality-gates/generate-template) (cheshire/parse-string text true)))))
