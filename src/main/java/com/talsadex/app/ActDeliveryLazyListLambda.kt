/*
 * Wraps the act-list building call as a function object of type (LazyListScope) -> Unit, so the
 * list content can be handed over wherever such a content lambda is expected.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ActDeliveryLazyListLambda(
    private val acts: List<CitizenAct>,
    private val search: MutableState<String>,
    private val chosen: MutableState<String?>,
    private val data: MutableState<List<CitizenAct>>,
    private val retry: MutableIntState,
    private val loadError: MutableState<String?>,
    private val expanded: MutableState<Map<String, Boolean>>,
    private val onOpen: (Entry) -> Unit,
    private val visible: State<List<CitizenAct>>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Forwards the scope and every held value unchanged and in constructor order; the state
        // holders themselves are passed, not snapshots of their values.
        buildCitizenActList(scope, acts, search, chosen, data, retry, loadError, expanded, onOpen, visible)
    }
}
