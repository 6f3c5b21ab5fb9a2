;; Drives the MCP handler in process with examples/accounts.edn. Each client builds a fresh system,
;; so an account switch made by one client is not seen by the next. A client returns the JSON-RPC
;; :result on 200 and the bare status otherwise.
(ns ixravan.features.remote-mcp.server-test
  (:require [cheshire.core :as cheshire]
            [clojure.test :refer [deftest is testing]]
            [ixravan.features.remote-mcp.server :as server]))

(defn- client [token]
  (let [handler (server/handler (server/system-from "examples/accounts.edn"))]
    (fn [method params]
      (let [response (handler {:request-method :post
                               :headers {"authorization" (str "Bearer " token)}
                               :body (java.io.ByteArrayInputStream.
                                       (.getBytes (cheshire/generate-string {:jsonrpc "2.0" :id 1 :method method :params params})))})]
        (if (= 200 (:status response))
          ;; Only :result is kept, so a JSON-RPC error answer comes back as nil.
          (:result (cheshire/parse-string (:body response) true))
          (:status response))))))

(defn- call [mcp tool arguments]
  (let [{:keys [structuredContent isError code]} (mcp "tools/call" {:name tool :arguments arguments})]
    ;; Tool errors come back as their code string and successes as the structured content.
    (if isError code structuredContent)))

(deftest lists-the-accounts-with-the-current-one
  (let [mcp (client "sample-token")]
    (is (= #{"list_accounts" "switch_account"} (set (map :name (:tools (mcp "tools/list" {}))))))
    (is (= [[1 "Ada Lovelace" true] [2 "Acme" false] [3 "Initech" false]]
           (map (juxt :id :name :current) (:accounts (call mcp "list_accounts" {})))))
    ;; An argument the :input schema does not allow fails validation.
    (is (= "invalid-arguments" (call mcp "list_accounts" {:all true})))
    (is (= 401 ((client "unknown-token") "tools/list" {})))))

(deftest switches-the-account-the-token-reads
  (let [mcp (client "sample-token")]
    (is (= {:switched true :account {:id 2 :name "Acme" :type "org" :role "member" :slug "acme" :current true}}
           ;; The name is given as "ACME" and still selects the account named Acme.
           (call mcp "switch_account" {:name "ACME"})))
    (is (= 2 (:id (first (filter :current (:accounts (call mcp "list_accounts" {}))))))))
  (testing "refusals"
    ;; A new client starts again from the data file, with account 1 current.
    (let [mcp (client "sample-token")]
      (is (= "remote-mcp-disabled" (call mcp "switch_account" {:name "initech"})))
      (is (= "invalid-arguments" (call mcp "switch_account" {:name "acme" :account_id 1})))
      (is (= "invalid-arguments" (call mcp "switch_account" {})))
      (is (= "invalid-arguments" (call mcp "switch_account" {:account_id 0})))
      ;; An unknown name is an answer with :switched false, not a tool error.
      (is (= {:switched false :reason "not-found"} (dissoc (call mcp "switch_account" {:name "Closed Corp"}) :accounts))))))
