;; Declares the operation that moves the grant of a bearer token to another account and reports any
;; refusal as a keyword.
(ns ixravan.features.components.oauth-account-session)

(defprotocol OAuthAccountSession
  (retarget-account! [session token account-id]
    "Moves the grant of bearer `token` to `account-id`. Nil on success, else the reason keyword:
     :not-a-member, :remote-mcp-disabled, :client-not-allowed or :grant-changed."))
