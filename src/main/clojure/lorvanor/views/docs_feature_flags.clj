;; Serves a public GET route that reports the enabled documentation-gated flags, worked out from
;; the valid license's subscription plan and narrowed to docs flags. The flag lookup is memoized
;; for five seconds, so repeated public hits do not reread the license from the database each time.
(ns lorvanor.views.docs-feature-flags
  "Public route that tells the documentation (served under /docs, which is public too)
  which feature flags are on, for the pages that are gated on a flag.
  See `ixravan.features.docs-flags` for what is reported and why only some flags are."
  (:require [lorvanor.database.db :as db]
            [lorvanor.features.license.license-feature :as license]
            [lorvanor.features.role.subscription-plans :as subscription-plans]
            [ixravan.cache.core :as cache]
            [ixravan.features.docs-flags :as docs-flags]
            [compojure.core :refer [defroutes GET]]))

(defn- installation-flags
  "The docs flags as the UI sees them: the installation's configuration (including any customer
  overrides), limited by what the current subscription plan includes. The answer is the same for
  every visitor, so it is remembered for a few seconds: the route is public and reads the license
  from the database."
  {cache/conf (cache/ttl [5 :s] vector)}
  []
  ;; Only the :ixravan-plan key of the license is used here.
  (let [{ixravan-plan :ixravan-plan} (license/valid-license (db/persistent-connection))]
    (docs-flags/only-docs-flags (subscription-plans/feature-flags ixravan-plan))))

;; Must run after the defn, because it wraps the var itself.
(cache/memo #'installation-flags)

(defroutes sub-routes
  (GET "/docs-feature-flags" request
    ;; Passes the function itself, not its result, to the response builder.
    (docs-flags/flags-response-from installation-flags)))
