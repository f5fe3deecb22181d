/*
 * Wraps a contribution-group action as a no-argument function, so a click handler can run
 * onContributionGroupAction with the captured scope, busy state, username, group and callbacks.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class OfficialRelationshipKtContributionGroupCard1ExternalSyntheticLambda0(private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val username: String, private val group: CitizenRelationshipContributionGroup, private val onSaved: () -> Unit, private val onError: (String?) -> Unit) : () -> Any? {
    override fun invoke(): Any? {
        // Each call passes the same captured values and returns whatever onContributionGroupAction
        // returns.
        return onContributionGroupAction(scope, busy, username, group, onSaved, onError)
    }
}
