;; Stand-in for malli.core, which no registry here serves: `validate` for the vector schemas the
;; remote MCP tools use (:map with :closed and :optional, :vector, :string, :int, :boolean, :enum,
;; predicate functions), with :min checked.
(ns malli.core)

(defn- parts [schema]
  (if (vector? schema)
    (let [[type & more] schema
          [props children] (if (map? (first more)) [(first more) (rest more)] [{} more])]
      [type props children])
    [schema {} nil]))

(defn- min-ok? [{:keys [min]} size]
  (or (nil? min) (>= size min)))

(defn validate [schema value]
  (let [[type props children] (parts schema)]
    (cond
      (fn? type) (boolean (type value))
      (= :string type) (and (string? value) (min-ok? props (count value)))
      (= :int type) (and (int? value) (min-ok? props value))
      (= :boolean type) (boolean? value)
      (= :enum type) (contains? (set children) value)
      (= :vector type) (and (vector? value) (every? #(validate (first children) %) value))
      (= :map type)
      (and (map? value)
           (or (not (:closed props))
               (every? (set (map first children)) (keys value)))
           (every? (fn [[k entry-props entry-schema]]
                     (let [[entry-props entry-schema] (if (map? entry-props)
                                                        [entry-props entry-schema]
                                                        [{} entry-props])]
                       (if (contains? value k)
                         (validate entry-schema (get value k))
                         (boolean (:optional entry-props)))))
                   children))
      :else (throw (ex-info (str "Unknown schema: " (pr-str schema)) {:schema schema})))))
