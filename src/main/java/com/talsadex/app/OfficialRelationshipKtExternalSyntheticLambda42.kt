/*
 * Builds the content of a lazy list: invoked with a LazyListScope, it calls
 * officialRelationshipListContent with the captured states, flags, number, reputation result,
 * scope, username and callbacks, passing the list scope last.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The six MutableState holders are references shared with the caller, so reads and writes inside
 * the list content act on the caller's state.
 */
class OfficialRelationshipKtExternalSyntheticLambda42(private val firstState: MutableState<*>, private val firstFlag: Boolean, private val secondFlag: Boolean, private val number: Int, private val reputation: ReputationResult, private val scope: CoroutineScope, private val username: String, private val firstCallback: Function1<*, *>, private val secondCallback: Function1<*, *>, private val action: Function0<*>, private val pairCallback: Function2<*, *, *>, private val secondState: MutableState<*>, private val thirdState: MutableState<*>, private val fourthState: MutableState<*>, private val fifthState: MutableState<*>, private val sixthState: MutableState<*>) : (LazyListScope) -> Any? {

    override fun invoke(listScope: LazyListScope): Any? {
        return officialRelationshipListContent(firstState, firstFlag, secondFlag, number, reputation, scope, username, firstCallback, secondCallback, action, pairCallback, secondState, thirdState, fourthState, fifthState, sixthState, listScope)
    }
}
