;; Runs a zero-argument thunk and retries it when it throws. exponential-backoff sleeps between
;; attempts and multiplies the wait each time, and try-times* retries at once up to a fixed count.
;; Both rethrow the last Throwable when retries run out or p? rejects it. The macros wrap a body in
;; a thunk.
(ns ixravan.util.retry
  (:require [taoensso.timbre :as log]))

(defn exponential-backoff
  "This will retry after waiting 'time' ms the first time, then '* rate' it
  each time. When it waits 'max' ms, it won't retry any more. Predicate 'p?'
  applied on the Throwable decides whether to retry or fail."
  [{:keys [time rate max p?] :as opts
    :or {time 250
         rate 2
         max 2000
         p? (constantly true)}} f]

  (try
    (f)
    (catch Throwable t
      (cond
        ;; With the defaults, attempts wait 250, 500 and 1000 ms, and the attempt at 2000 rethrows:
        ;; four tries in all.
        (>= time max)
        (do
          (log/warnf "exponential-backoff: max time reached will not retry"
                     t)
          (throw t))

        (p? t)
        (do
          (log/warnf t
                     "exponential-backoff: caught exception. Will retry in %s ms"
                     time)
          (Thread/sleep time)
          ;; Only :time is assoc'd, so absent options fall back to their :or defaults on every
          ;; call.
          (exponential-backoff (assoc opts :time (* time rate)) f))

        :else
        (do
          (log/warn "exponential-backoff: non-handled exception, will not retry."
                    t)
          (throw t))))))

(defmacro try-backoff
  "See `exponential-backoff` for options description.
  Use like:
   (try-backoff {}
     (println \"trying!\")
     (do-some-stuff))"
  [opts & body]
  `(exponential-backoff ~opts (fn [] ~@body)))

(defn try-times*
  "This will try f n times if failing. Predicate 'p?' applied on the Throwable decides whether to retry or fail."
  [{:keys [n p?] :as opts} f]

  (try
    (f)
    (catch Throwable t
      (cond
        ;; n counts total attempts, so n of 1 or less never retries.
        (>= 1 n) (throw t)
        (p? t) (try-times* (assoc opts :n (dec n)) f)
        :else (throw t)))))

(defmacro try-times
  "Use like:
     (try-times {:n 2 :p? some-predicate}
       (println \"trying!\")
       (do-some-stuff))"
  [opts & body]
  `(try-times* ~opts (fn [] ~@body)))
