;; Declares the lookup of the active accounts of a user.
(ns ixravan.features.components.user-accounts)

(defprotocol UserAccounts
  (list-active-accounts [provider user-id]
    "The active accounts of the user, each with :id :name :type :role and an optional :slug."))
