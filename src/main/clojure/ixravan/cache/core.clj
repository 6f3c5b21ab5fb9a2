;; Memoization of functions configured on their vars: `{conf (ttl [5 :s] vector)}` in the defn's
;; metadata, then `(memo #'f)` after the defn. Core.memoize does the caching.
(ns ixravan.cache.core
  (:require [clojure.core.memoize :as memo]))

(def conf ::conf)

(def ^:private unit-ms {:ms 1 :s 1000 :min 60000 :h 3600000})

(defn ttl
  "Cache configuration: answers live for `amount` `unit` (:ms, :s, :min or :h), keyed by `(apply args-fn args)`."
  [[amount unit] args-fn]
  {:ttl-ms (* amount (unit-ms unit))
   :args-fn args-fn})

(defn memo
  "Replaces the function in `fn-var` with a memoized one, as its `conf` metadata says."
  [fn-var]
  (let [{:keys [ttl-ms args-fn]} (conf (meta fn-var))]
    (alter-var-root fn-var #(memo/ttl (with-meta % {::memo/args-fn args-fn}) :ttl/threshold ttl-ms))))
