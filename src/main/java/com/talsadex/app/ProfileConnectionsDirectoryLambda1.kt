package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's lists and state holders so the lazy list builder can be passed around as one
 * Function1 and forwards each one unchanged.
 */
private class ProfileConnectionsDirectoryLambda1(
    private val connections: List<*>,
    private val requests: List<*>,
    private val suggestions: List<*>,
    private val follows: List<*>,
    private val onOpenProfile: Function2<*, *, *>,
    private val pendingIds: Set<*>,
    private val scope: CoroutineScope,
    private val busy: MutableLongState,
    private val revision: MutableIntState,
    private val filter: MutableIntState,
    private val page: MutableIntState,
    private val error: MutableState<String?>,
    private val query: MutableState<String>,
    private val selected: MutableState<ProfileConnectionEntry?>,
    private val dialog: MutableState<String?>,
    private val pendingAction: MutableState<String?>
) : Function1<LazyListScope, Unit> {
    /**
     * Arguments follow constructor order with the LazyListScope last; revision, filter and page
     * share a type, so swapping them still compiles.
     */
    override fun invoke(listScope: LazyListScope) = profileConnectionsDirectoryContent(
        connections, requests, suggestions, follows, onOpenProfile, pendingIds, scope, busy,
        revision, filter, page, error, query, selected, dialog, pendingAction, listScope
    )
}
