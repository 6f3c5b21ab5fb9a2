;; Defines remote MCP tools and keeps the registry of them by MCP name. A call validates the input
;; against the tool's :input schema, runs the tool and computes its telemetry from the result.
(ns ixravan.features.remote-mcp.deftool
  (:require [clojure.string :as str]
            [ixravan.features.remote-mcp.errors :refer [tool-error]]
            [malli.core :as malli]))

(defonce registry (atom {}))

(defn register!
  [tool]
  (swap! registry assoc (:name tool) tool)
  tool)

(defn call
  "Runs `tool` with `input`. Returns {:result result :telemetry {key value}}."
  [tool context input]
  (when-not (malli/validate (:input tool) input)
    (throw (tool-error :invalid-arguments (str "Invalid arguments for " (:name tool) "."))))
  (let [result ((:run tool) context input)]
    {:result result
     :telemetry (update-vals (:telemetry tool) #((:from %) {:result result}))}))

(defmacro deftool
  "Defines and registers a tool, either with keyword options including `:run (fn [context input])`,
   or with an options map, an argument vector `[context input]` and a body."
  [sym & args]
  (let [[options run] (if (map? (first args))
                        (let [[options params & body] args]
                          [options `(fn ~params ~@body)])
                        (let [options (apply hash-map args)]
                          [(dissoc options :run) (:run options)]))]
    `(def ~sym
       (register! (merge {:read-only true}
                         ~options
                         {:name ~(str/replace (name sym) "-" "_")
                          :run ~run})))))
