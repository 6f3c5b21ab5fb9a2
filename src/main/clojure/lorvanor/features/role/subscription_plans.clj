;; The installation's feature flags, limited by what the subscription plan includes. The flags are
;; the :feature-flags of the config.edn resource, overridden by the :feature-flags of the EDN file
;; named by the system property lorvanor.config, when set.
(ns lorvanor.features.role.subscription-plans
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]))

(defn- config []
  (let [defaults (edn/read-string (slurp (io/resource "config.edn")))
        overrides (some-> (System/getProperty "lorvanor.config") slurp edn/read-string)]
    (update defaults :feature-flags merge (:feature-flags overrides))))

(defn feature-flags
  "The configured flags that `plan` includes, as a map of flag keyword to boolean. No plan includes nothing."
  [plan]
  (let [{:keys [feature-flags plans]} (config)]
    (select-keys feature-flags (get plans plan))))
