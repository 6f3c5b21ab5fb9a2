;; Checks the retry helpers with a body that throws until its nth run. try-times stops after :n
;; runs or when :p? refuses a retry, and try-backoff stops at :max.
(ns ixravan.util.retry-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.util.retry :as retry]))

(defn- failing-until [attempts n]
  (swap! attempts inc)
  ;; Success returns the attempt count, so the result shows how many runs it took.
  (if (< @attempts n) (throw (Exception. "not yet")) @attempts))

(deftest retries-until-the-body-succeeds
  (let [attempts (atom 0)]
    (is (= 3 (retry/try-times {:n 3 :p? (constantly true)} (failing-until attempts 3)))))
  (let [attempts (atom 0)]
    (is (= 3 (retry/try-backoff {:time 1} (failing-until attempts 3))))))

(deftest rethrows-when-retries-run-out-or-are-refused
  (let [attempts (atom 0)]
    (is (thrown? Exception (retry/try-times {:n 2 :p? (constantly true)} (failing-until attempts 5))))
    (is (= 2 @attempts)))
  (let [attempts (atom 0)]
    (is (thrown? Exception (retry/try-times {:n 5 :p? (constantly false)} (failing-until attempts 5))))
    ;; A refusing :p? means the body runs only once.
    (is (= 1 @attempts)))
  (let [attempts (atom 0)]
    (is (thrown? Exception (retry/try-backoff {:time 1 :max 4} (failing-until attempts 9))))
    ;; With :time 1 and :max 4, only three runs happen before the exception is rethrown.
    (is (= 3 @attempts))))
