;; Checks the docs feature-flags route against a test database, and the licence, plan and flag
;; lookups behind it.
(ns lorvanor.views.docs-feature-flags-test
  (:require [cheshire.core :as cheshire]
            [clojure.core.memoize :as memo]
            [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is]]
            [ixravan.features.docs-flags :as docs-flags]
            [lorvanor.database.db :as db]
            [lorvanor.features.license.license-feature :as license]
            [lorvanor.features.role.subscription-plans :as subscription-plans]
            [lorvanor.views.docs-feature-flags :as docs-feature-flags]))

;; This must run before the first persistent-connection call, because the connection delay reads
;; the property only once.
(System/setProperty "lorvanor.db.path" "target/test-db/lorvanor")

(def request {:request-method :get :uri "/docs-feature-flags" :headers {}})

(deftest answers-the-docs-flags-uncached
  (let [response (docs-feature-flags/sub-routes request)]
    (is (= 200 (:status response)))
    ;; No valid licence is installed, so the list of flags is empty.
    (is (= {:flags []} (cheshire/parse-string (:body response) true)))
    (is (= {"Cache-Control" "no-store" "Vary" "Cookie" "X-Content-Type-Options" "nosniff"}
           (select-keys (:headers response) ["Cache-Control" "Vary" "X-Content-Type-Options"])))))

(deftest a-failing-lookup-answers-no-flags
  ;; A lookup that throws still gives a body with no flags.
  (is (= "{\"flags\":[]}" (:body (docs-flags/flags-response-from #(throw (Exception. "no database")))))))

(deftest an-installed-licence-counts-only-when-the-licence-server-accepts-it
  (let [conn (db/persistent-connection)]
    ;; MERGE writes row 1 whether or not it exists. The licence server does not accept "any-key",
    ;; so there is no valid licence.
    (jdbc/execute! conn ["MERGE INTO license (id, license_key, ixravan_plan) KEY (id) VALUES (?, ?, ?)" 1 "any-key" "enterprise"])
    (is (nil? (license/valid-license conn)))
    (jdbc/execute! conn ["DELETE FROM license WHERE id = ?" 1])))

(deftest plans-limit-the-configured-flags
  (is (= {:pr-refactoring-agent true} (subscription-plans/feature-flags "enterprise")))
  (is (= {} (subscription-plans/feature-flags "standard")))
  ;; A nil plan includes no flags.
  (is (= {} (subscription-plans/feature-flags nil))))

(deftest the-flag-lookup-is-remembered
  (let [lookups (atom 0)]
    ;; The cache is cleared first, so a result remembered by an earlier test cannot hide the count.
    (memo/memo-clear! @#'docs-feature-flags/installation-flags)
    (with-redefs [license/valid-license (fn [_] (swap! lookups inc) nil)]
      (docs-feature-flags/sub-routes request)
      (docs-feature-flags/sub-routes request))
    ;; Two requests make only one licence lookup, so the second answer came from the cache.
    (is (= 1 @lookups))))
