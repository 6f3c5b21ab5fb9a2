;; Implements the switch_account tool, which changes which account later tools read. A call is
;; first rejected if it names no account. Otherwise the visible accounts are listed once, and the
;; name and id are resolved against that list. The resolution status then decides the outcome: no
;; switch with candidates to pick from, an error for a conflicting name and id, or a switch through
;; accounts/switch-to!.
(ns ixravan.features.remote-mcp.tools.switch-account
  (:require [clojure.string :as str]
            [ixravan.features.remote-mcp.accounts :as accounts]
            [ixravan.features.remote-mcp.deftool :refer [deftool]]
            [ixravan.features.remote-mcp.errors :refer [tool-error]]))

(def ^:private name-schema
  [:string {:min 1
            :description "Account display name or organization slug, ignoring case. From list_accounts."}])

;; Result shape: a switched body carries account; an unswitched one carries reason plus the
;; accounts to choose from.
(def ^:private switched-schema
  [:map
   [:switched {:description "True when the later tools now read the requested account."} :boolean]
   [:account {:optional true
              :description "The account the later tools read, when switched is true."}
    accounts/account-schema]
   [:reason {:optional true
             :description "Why nothing changed: the name or id matched no account, or the name matched several."}
    [:enum "not-found" "ambiguous"]]
   [:accounts {:optional true
               :description "Accounts to choose from when switched is false. Ambiguous names list only the matches."}
    [:vector accounts/account-schema]]])

;; The result body when the name or id resolves to no single account. An
;; ambiguous name lists only its matches; an unknown one lists them all.
(defn- unresolved
  [accounts reason matches]
  {:switched false
   :reason reason
   :accounts (if (= "ambiguous" reason) matches accounts)})

;; Reject a call that names no account before looking anything up.
(defn- require-choice!
  [name account-id]
  ;; str/blank? is also true for nil or whitespace, so name "  " with no account_id is rejected
  ;; here even though name-schema's min 1 admits it.
  (when (and (str/blank? name) (nil? account-id))
    (throw (tool-error :invalid-arguments
                       "Pass name or account_id. Call list_accounts to see the accounts.")))
  nil)

;; Maps the status from accounts/resolve-account to the tool result; listed is the same list that
;; resolution searched.
(defn- switch-result
  [context listed {:keys [status account matches]}]
  (case status
    :not-found (unresolved listed "not-found" nil)
    :ambiguous (unresolved listed "ambiguous" matches)
    :mismatch (throw (tool-error :invalid-arguments
                                 "The name and account_id do not refer to the same account."))
    ;; Any status other than the three above falls through here, and switch-to!'s return value
    ;; becomes the body's return value.
    (accounts/switch-to! context account)))

(deftool switch-account
  {:title "Switch account"
   :read-only false
   :description
   (str "Switch which IxraVan Cloud account the later tools read. Pass name (the account's display "
        "name or organization slug) or account_id from list_accounts. Call list_accounts first when "
        "the user has not named an account. An unknown or ambiguous name does not switch, and the "
        "result lists the accounts to choose from. After a switch, call list_projects again: the "
        "projects are those of the new account.")
   :input [:map {:closed true}
           [:name {:optional true} name-schema]
           [:account_id {:optional true} [:int {:min 1 :description "The account id from list_accounts."}]]]
   :output switched-schema
   :telemetry {:switched
               {:schema :boolean
                :doc "Whether the later tools now read the requested account."
                :example true
                :from (fn [{:keys [result]}] (:switched result))}}}
  [context {:keys [name account_id]}]
  (require-choice! name account_id)
  ;; Fetched once so the lookup and any returned candidate list use the same accounts.
  (let [listed (accounts/visible-accounts context)]
    (switch-result context listed (accounts/resolve-account listed name account_id))))
