;; Supplies what the IxraVan Cloud account tools share: instruction and prompt text, a schema for
;; account entries, the user's active accounts, and the choice of one account by name or id.
;; visible-accounts gets the account provider from the system and the user from the request, then
;; marks the user's current account in the list. resolve-account picks from that list and reports a
;; status rather than throwing. switch-to! gets the OAuth session and the request's bearer token
;; and asks the session to retarget the grant to the chosen account. Both visible-accounts and
;; switch-to! throw a tool error when the system lacks the component they need.
(ns ^{:doc "What the Cloud account tools share: the accounts a user belongs to, and choosing one by name or id."} ixravan.features.remote-mcp.accounts
  (:require [clojure.string :as str]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.components.oauth-account-session :as oauth-account-session]
            [ixravan.features.components.user-accounts :as user-accounts]
            [ixravan.features.remote-mcp.errors :refer [tool-error]]
            [medley.core :as m]))

(def instructions
  "On IxraVan Cloud, list_accounts lists the accounts you belong to and which one is current, and switch_account changes which account the later tools read. Call list_accounts first when the user has not named an account.")

(def switch-prompt
  {:name "switch_account"
   :title "Switch account"
   :description "List your IxraVan Cloud accounts and switch the one this server reads."
   :text
   (str "The user wants the IxraVan server to read a different IxraVan Cloud account. "
        "Call list_accounts and show the accounts. If the user has not chosen one, ask which account to use. "
        "Then call switch_account with that account's name or account_id. "
        "Afterwards, call list_projects: the projects are those of the account you switched to.")})

(def account-schema
  [:map
   [:id {:description "The account_id switch_account takes."} pos-int?]
   [:name {:description "Display name. An organization account uses the organization name."} :string]
   [:type {:description "individual or org."} :string]
   [:role {:description "The user's role in the account: owner, admin or member."} :string]
   [:slug {:optional true :description "Organization slug, when the account has one."} :string]
   [:current {:description "True for the account the later tools read."} :boolean]])

(defn- user [context]
  (auth/user (api-core/api-auth (:system context)) (:request context)))

(defn- normalize [value]
  ;; some-> keeps nil as nil, and not-empty turns a blank value into nil, so "  Acme " gives "acme"
  ;; and "   " gives nil.
  (some-> value str str/trim str/lower-case not-empty))

(defn- matches?
  "True when `name` is the account's display name or organization slug, ignoring case."
  [account name]
  (let [wanted (normalize name)]
    (boolean
     ;; A blank name must never match, because an account with no slug also normalizes to nil, and
     ;; nil equal to nil would match it.
     (and wanted
          (or (= wanted (normalize (:name account)))
              (= wanted (normalize (:slug account))))))))

(defn account-view
  "The account as the tools return it, with :current when its id is `current-id`."
  [account current-id]
  ;; assoc-some leaves :slug out when it is nil, which fits the optional :slug in account-schema.
  (m/assoc-some {:id (:id account)
                 :name (:name account)
                 :type (:type account)
                 :role (:role account)
                 :current (= (:id account) current-id)}
                :slug (:slug account)))

(defn visible-accounts
  "The user's active Cloud accounts. Throws when this server has no account list, which is on-prem."
  [context]
  (let [provider (api-core/api-user-accounts (:system context))]
    (when (nil? provider)
      (throw (tool-error :invalid-arguments "Listing accounts is only available on IxraVan Cloud.")))
    ;; :current is true only for the account whose id equals the user's :account-id.
    (let [current-id (:account-id (user context))]
      (mapv #(account-view % current-id)
            (user-accounts/list-active-accounts provider (:user-id (user context)))))))

(defn- by-id [accounts account-id]
  (m/find-first #(= account-id (:id %)) accounts))

(defn- named-accounts [accounts name]
  (if (str/blank? name)
    []
    (filterv #(matches? % name) accounts)))

(defn- resolve-by-name [accounts name]
  (let [named (named-accounts accounts name)]
    ;; If two accounts share the display name "Acme", the count is 2 and both are returned as
    ;; :ambiguous.
    (case (count named)
      0 {:status :not-found}
      1 {:status :chosen :account (first named)}
      {:status :ambiguous :matches named})))

(defn- resolve-by-id [accounts account-id]
  (if-let [account (by-id accounts account-id)]
    {:status :chosen :account account}
    {:status :not-found}))

(defn- resolve-by-name-and-id [accounts name account-id]
  (let [account (by-id accounts account-id)]
    (cond
      (nil? account) {:status :not-found}
      ;; The id decides which account is checked. A name that fits a different account still gives
      ;; :mismatch.
      (matches? account name) {:status :chosen :account account}
      :else {:status :mismatch})))

(defn resolve-account
  "Which account `name` and `account-id` pick from `accounts`.
   :chosen with the account, :ambiguous with the matches, :not-found, or :mismatch when the two disagree."
  [accounts name account-id]
  (cond
    ;; An id with a blank name falls through to the id-only branch. With no id and a blank name,
    ;; named-accounts returns [], which gives :not-found.
    (and account-id (not (str/blank? name))) (resolve-by-name-and-id accounts name account-id)
    account-id (resolve-by-id accounts account-id)
    :else (resolve-by-name accounts name)))

(defn- bearer-token [request]
  ;; The split limit of 2 yields the scheme and the rest, so "Bearer abc" gives ["Bearer" "abc"]. A
  ;; header with no space has no token and returns nil.
  (let [[scheme token] (some-> (get-in request [:headers "authorization"]) (str/split #" " 2))]
    (when (and (= "bearer" (some-> scheme str/lower-case))
               (seq token))
      token)))

(defn- cloud-grant
  "The session and bearer token a Cloud switch needs. Throws when either is missing, which is on-prem."
  [context]
  (let [session (api-core/api-oauth-account-session (:system context))
        token (bearer-token (:request context))]
    (when (or (nil? session) (nil? token))
      (throw (tool-error :invalid-arguments "Switching accounts is only available on IxraVan Cloud.")))
    [session token]))

(def ^:private refusal-messages
  {:not-a-member "You are not a member of that account."
   :remote-mcp-disabled "The remote MCP is not enabled for that account."
   :client-not-allowed "This AI client is not allowed to use that account."
   :grant-changed "The session was refreshed while switching. Call switch_account again."})

(defn- switched [account reason]
  ;; retarget-account! returns nil on success or a reason keyword. The keyword becomes the
  ;; tool-error code, and the message comes from refusal-messages.
  (when reason
    (throw (tool-error reason (refusal-messages reason))))
  {:switched true :account (account-view account (:id account))})

(defn switch-to!
  "Moves the caller's grant to `account`. Returns the account marked current."
  [context account]
  (let [[session token] (cloud-grant context)]
    (switched account (oauth-account-session/retarget-account! session token (:id account)))))
