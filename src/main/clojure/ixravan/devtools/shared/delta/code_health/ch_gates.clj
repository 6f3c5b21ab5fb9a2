;; Renders the quality-gates template as pretty-printed JSON text.
(ns ixravan.devtools.shared.delta.code-health.ch-gates
  (:require [ixravan.delta.detectors.quality-gates :as qg]
            [ixravan.util.json :as json]))

(defn template-as-string []
  ;; The template is generated on each call and not cached.
  (json/generate-string (qg/generate-template) {:pretty true}))
