;; File path helpers.
(ns ixravan.devtools.shared.util.file)

(defn is-absolute-path?
  "True for a Unix path starting with / and a Windows path such as C:\\a or C:/a."
  [path]
  ;; A nil path gives false, and a bare drive such as C: with no separator is not absolute.
  (boolean (and path (re-find #"^(/|[A-Za-z]:[\\/])" path))))
