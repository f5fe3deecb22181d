/*
 * Arranges the return of a claimed item from per-claim map entries, using defaults when an entry
 * is absent, and passes the server's returnCode to showCode before reporting.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

suspend fun arrangeLfReturn(
    username: String,
    claim: LfClaim,
    forced: Boolean,
    returnMethods: MutableState<Map<String, String>>,
    costs: MutableState<Map<String, String>>,
    payers: MutableState<Map<String, String>>,
    showCode: (String) -> Unit,
    onAction: (String) -> Unit,
    done: () -> Unit,
) {
    // Forced returns default to the official desk with the owner paying.
    val selectedMethod = returnMethods.value[claim.id] ?: if (forced) "OFFICIAL_DESK" else "DIRECT"
    runCatching {
        // When not forced, a missing method becomes DIRECT and a missing payer becomes
        // PARTIES_SELF; the currency is fixed to PHP and a missing cost is sent empty.
        LostFoundApi.arrange(
            username,
            claim.id,
            selectedMethod,
            costs.value[claim.id].orEmpty(),
            "PHP",
            payers.value[claim.id] ?: if (forced) "OWNER" else "PARTIES_SELF",
        )
    }.onSuccess { json ->
        showCode(json.optString("returnCode"))
        onAction("Return arranged")
        done()
    }.onFailure { e ->
        onAction(e.message ?: "Unable to arrange return")
    }
}
