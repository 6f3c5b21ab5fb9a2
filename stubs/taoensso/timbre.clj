;; Stand-in for taoensso.timbre, which no registry here serves: only the members this project calls.
;; It logs for real through clojure.tools.logging; a Throwable given first is logged as the exception.
(ns taoensso.timbre
  (:require [clojure.string :as str]
            [clojure.tools.logging :as tools-log]))

(defn- log! [level formatted? args]
  (let [[t args] (if (instance? Throwable (first args)) [(first args) (rest args)] [nil args])
        message (if formatted?
                  (apply format (first args) (rest args))
                  (str/join " " args))]
    (tools-log/log level t message)))

(defn warn [& args] (log! :warn false args))
(defn warnf [& args] (log! :warn true args))
(defn errorf [& args] (log! :error true args))
