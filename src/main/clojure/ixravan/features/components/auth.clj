;; Declares how the signed-in user of a request is looked up.
(ns ixravan.features.components.auth)

(defprotocol Auth
  (user [auth request]
    "The user of `request`, as {:user-id :account-id}, or nil when the request is not signed in."))
