;; Checks the exclusion setting: semicolon-separated globs scoped to a repository by their first
;; segment, which may itself be a glob. Patterns without a usable scope are reported as ignored,
;; and a nil scope applies only the patterns meant for any repository.
(ns ixravan.devtools.shared.code-coverage.exclusions-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.devtools.shared.code-coverage.exclusions :as exclusions]))

(def setting "**/test/**; web/src/*.js; repo-*/gen/**; repo-**/x/y; nopattern")

(deftest excludes-paths-per-repository
  (let [web? (exclusions/matcher-for-repo setting "/home/me/web")
        repo-a? (exclusions/matcher-for-repo setting "/home/me/repo-a")]
    (is (= [true true true false false] (map web? ["a/test/b.clj" "test/b.clj" "src/a.js" "src/x/a.js" "gen/a"])))
    (is (= [true false true] (map repo-a? ["gen/a/b.c" "src/a.js" "test/b.clj"])))
    ;; Neither repo-** as a scope nor a pattern without a slash is accepted.
    (is (= ["repo-**/x/y" "nopattern"] (exclusions/ignored-patterns setting)))))

(deftest nil-scope-only-matches-any-repository-patterns
  (let [exclude? (exclusions/matcher setting)]
    (is (exclude? nil "test/a.clj"))
    (is (not (exclude? nil "src/a.js")))
    ;; A setting holding only blanks and separators excludes nothing.
    (is (not ((exclusions/matcher-for-repo "  ; " "/r") "a")))))
