;; Defines a read-only tool that returns the accounts visible to the caller through
;; accounts/visible-accounts, given the request context. The closed empty input schema rejects any
;; arguments.
(ns ixravan.features.remote-mcp.tools.list-accounts
  (:require [ixravan.features.remote-mcp.accounts :as accounts]
            [ixravan.features.remote-mcp.deftool :refer [deftool]]))

;; The telemetry count reads :accounts from the run result, so renaming that key breaks the metric.
(deftool list-accounts
  :title "List accounts"
  :description
  ;; The tool description tells the model to confirm the account with the user before calling
  ;; switch_account.
  (str "List the IxraVan Cloud accounts you belong to, and which one the later tools read. "
       "Each account has an id, a name, a type (individual or org), your role, and a slug when the "
       "organization has one. The current account is marked current. Show the list and ask which "
       "account to use before calling switch_account. This does not change the account.")
  :input
  [:map {:closed true}]
  :output
  [:map [:accounts [:vector accounts/account-schema]]]
  :telemetry {:account-count {:schema :int
                              :doc "Accounts the user belongs to."
                              :example 2
                              :from (fn [{account-result :result}] (count (:accounts account-result)))}}
  :run (fn [context _input]
         {:accounts (accounts/visible-accounts context)}))
