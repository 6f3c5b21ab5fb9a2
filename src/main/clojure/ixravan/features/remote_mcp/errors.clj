;; The exception a remote MCP tool throws to answer with a tool error.
(ns ixravan.features.remote-mcp.errors)

(defn tool-error
  "An exception carrying the error `code` (a keyword) and `message`."
  [code message]
  (ex-info message {:type :tool-error :code code}))
