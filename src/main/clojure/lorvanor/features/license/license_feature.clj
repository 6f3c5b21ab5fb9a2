;; The installed licence. It counts only when the licence server accepts its key.
(ns lorvanor.features.license.license-feature
  (:require [clojure.java.jdbc :as jdbc]
            [lorvanor.license.server :as license-server]))

(defn valid-license
  "The installed licence as {:license-key :ixravan-plan}, or nil when none is installed or it is not valid."
  [conn]
  (when-let [{:keys [license_key ixravan_plan]} (first (jdbc/query conn ["SELECT license_key, ixravan_plan FROM license ORDER BY id"]))]
    (when (:valid? (license-server/validate license_key))
      {:license-key license_key :ixravan-plan ixravan_plan})))
