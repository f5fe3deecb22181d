// Stand-in for the state's servers: sign-in (citizen_auth) against the accounts in stubs/seed/accounts.json.
package com.talsadex.stubs

import org.json.JSONObject

/**
 * The identifier may be the username or the account number; an unknown account and a wrong PIN
 * give the same 401.
 */
object AuthActions : Actions({
    post("state.portal.example", "citizen_auth", public = true) { call ->
        val (identifier, pin) = call.need("identifier", "pin")
        val account = StubServer.accounts.firstOrNull { identifier == it.username || identifier == it.accountNumber }
        if (account == null || account.pin != pin) throw Fail(401, "Account number, username or PIN is incorrect")
        JSONObject().put("token", StubServer.newToken(account))
            .put("citizen", JSONObject().put("username", account.username).put("display_name", account.displayName))
            .put("account", JSONObject().put("accountNumber", account.accountNumber).put("name", account.displayName))
    }
})
