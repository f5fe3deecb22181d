/*
 * Content builder for a LazyColumn that captures the family screen's payload, flags, shared
 * mutable states and callbacks, and passes them all, with the list scope, to familyPeopleItems.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class FamilyPeopleListLambda(
    private val payload: FamilyPayload,
    private val expanded: Boolean,
    private val relation: String,
    private val modeState: MutableState<String>,
    private val payloadState: MutableState<FamilyPayload?>,
    private val coroutineScope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val onAction: (String) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val selectedCandidate: MutableState<FamilyCandidate?>,
    private val candidateQuery: MutableState<String>,
    private val candidates: MutableState<List<FamilyCandidate>>,
    private val showSheet: MutableState<Boolean>,
    private val open: (Entry) -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * Only references to the MutableState objects are held, so the list reads and writes the same
     * state objects the caller created, not copies of their values.
     */
    public override operator fun invoke(`$this$LazyColumn`: LazyListScope) {
        familyPeopleItems(payload, expanded, relation, modeState, payloadState, coroutineScope, errorState, onAction, busyState, selectedCandidate, candidateQuery, candidates, showSheet, open, `$this$LazyColumn`)
    }
}
