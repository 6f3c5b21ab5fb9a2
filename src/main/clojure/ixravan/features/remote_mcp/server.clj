;; The remote MCP start: builds the system from a data file of accounts, memberships and bearer-token
;; grants, and serves the registered tools as JSON-RPC over HTTP POST.
;;   java ... clojure.main -m ixravan.features.remote-mcp.server accounts.edn
;; The port comes from the system property remote-mcp.port (default 8090).
(ns ixravan.features.remote-mcp.server
  (:require [clojure.edn :as edn]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.components.oauth-account-session :as oauth-account-session]
            [ixravan.features.components.user-accounts :as user-accounts]
            [ixravan.features.remote-mcp.accounts :as accounts]
            [ixravan.features.remote-mcp.deftool :as deftool]
            [ixravan.features.remote-mcp.tools.list-accounts]
            [ixravan.features.remote-mcp.tools.switch-account]
            [ixravan.util.json :as json]
            [ring.adapter.jetty :refer [run-jetty]]))

;; Ring gives header names in lower case, and the scheme word is matched case-insensitively. A
;; missing header becomes "", so the token is nil and finds no grant.
(defn- token [request]
  (second (re-matches #"(?i)bearer (.+)" (get-in request [:headers "authorization"] ""))))

;; One store, an atom of {:accounts {id account} :memberships {user-id {account-id role}}
;; :grants {token {:user-id :account-id :client}}}, behind all three components.
(defrecord Store [state]
  auth/Auth
  (user [_ request]
    ;; Only the user and account ids leave the grant. An unknown token gives nil, which the handler
    ;; answers with 401.
    (some-> (get-in @state [:grants (token request)]) (select-keys [:user-id :account-id])))

  user-accounts/UserAccounts
  (list-active-accounts [_ user-id]
    (let [{:keys [accounts memberships]} @state]
      ;; Memberships are sorted by account id, so the list comes out in ascending id order. Ids
      ;; with no account are dropped, and so are accounts whose :active is false; a missing :active
      ;; counts as active.
      (vec (for [[id role] (sort (get memberships user-id))
                 :let [account (get accounts id)]
                 :when (and account (not= false (:active account)))]
             (assoc (select-keys account [:name :type :slug]) :id id :role role)))))

  oauth-account-session/OAuthAccountSession
  (retarget-account! [_ token account-id]
    ;; All the checks read one snapshot of the state, and the write below lands only if the state
    ;; is still that snapshot.
    (let [current @state
          grant (get-in current [:grants token])
          account (get-in current [:accounts account-id])
          allowed-clients (:allowed-clients account)]
      (cond
        (nil? grant) :grant-changed
        ;; No role for the grant's user in that account means the user is not a member.
        (nil? (get-in current [:memberships (:user-id grant) account-id])) :not-a-member
        (:remote-mcp-disabled account) :remote-mcp-disabled
        ;; An account without :allowed-clients lets any client through.
        (and allowed-clients (not (some #{(:client grant)} allowed-clients))) :client-not-allowed
        ;; If another change got in after the snapshot, nothing is written and the answer is
        ;; :grant-changed, with no retry.
        (compare-and-set! state current (assoc-in current [:grants token :account-id] account-id)) nil
        :else :grant-changed))))

;; The same store backs all three components, and the EDN file is read once.
(defn system-from [data-file]
  (let [store (->Store (atom (edn/read-string (slurp data-file))))]
    {:auth store :user-accounts store :oauth-account-session store}))

;; The listing always shows a bare object schema; the tool's :input schema is checked only when the
;; tool is called.
(defn- tool-listing [{:keys [name title description read-only]}]
  {:name name
   :title title
   :description description
   :inputSchema {:type "object"}
   :annotations {:readOnlyHint read-only}})

(defn- call-tool [context {tool-name :name arguments :arguments}]
  (if-let [tool (@deftool/registry tool-name)]
    (try
      (let [{:keys [result]} (deftool/call tool context (or arguments {}))]
        {:content [{:type "text" :text (json/generate-string result)}]
         :structuredContent result
         :isError false})
      ;; Only tool errors become an isError result, with the code keyword turned into its name,
      ;; e.g. "invalid-arguments". Any other exception goes on out of the handler.
      (catch clojure.lang.ExceptionInfo e
        (if (= :tool-error (:type (ex-data e)))
          {:content [{:type "text" :text (ex-message e)}]
           :code (name (:code (ex-data e)))
           :isError true}
          (throw e))))
    {:error {:code -32602 :message (str "Unknown tool: " tool-name)}}))

;; An outcome with :error goes out as the JSON-RPC error. Everything else, tool errors included,
;; goes under :result.
(defn- answer [context {:keys [id method params]}]
  (let [outcome (case method
                  "initialize" {:protocolVersion "2025-06-18"
                                :capabilities {:tools {}}
                                :serverInfo {:name "ixravan-remote-mcp" :version "0.1.0"}
                                :instructions accounts/instructions}
                  "ping" {}
                  "tools/list" {:tools (mapv tool-listing (vals @deftool/registry))}
                  "tools/call" (call-tool context params)
                  {:error {:code -32601 :message (str "Unknown method: " method)}})]
    (merge {:jsonrpc "2.0" :id id}
           (if (:error outcome) (select-keys outcome [:error]) {:result outcome}))))

(defn handler
  "The Ring handler serving MCP JSON-RPC for `system`."
  [system]
  ;; The method is checked before the token, and both are checked before the body is read.
  (fn [request]
    (cond
      (not= :post (:request-method request)) {:status 405 :headers {} :body ""}
      (nil? (auth/user (api-core/api-auth system) request)) {:status 401 :headers {} :body ""}
      :else
      (let [message (json/parse-string (slurp (:body request)))]
        ;; Messages without :id are notifications: they get 202 and nothing is run for them.
        (if (contains? message :id)
          {:status 200
           :headers {"Content-Type" "application/json"}
           :body (json/generate-string (answer {:system system :request request} message))}
          {:status 202 :headers {} :body ""})))))

(defn -main [data-file]
  (run-jetty (handler (system-from data-file))
             {:port (Integer/parseInt (System/getProperty "remote-mcp.port" "8090"))}))
