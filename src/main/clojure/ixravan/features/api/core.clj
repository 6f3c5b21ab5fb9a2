;; The components of the running system that the API features use, each nil when absent.
(ns ixravan.features.api.core)

(defn api-auth [system] (:auth system))

(defn api-user-accounts [system] (:user-accounts system))

(defn api-oauth-account-session [system] (:oauth-account-session system))
