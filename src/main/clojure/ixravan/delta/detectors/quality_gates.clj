;; The quality gates that the code-health delta checks read, each with its default.
(ns ixravan.delta.detectors.quality-gates)

(defn generate-template
  "The quality-gates settings template: each gate with its default."
  []
  {:quality-gates {:code-health-decline {:enabled true}
                   :pr-coverage {:enabled false}}})
