/*
 * Builds a no-argument click callback that, when invoked, launches submitResidence in the given
 * coroutine scope with the same state holders, so its outcome lands back in those states.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun AddResidenceClick(scope: CoroutineScope, submitting: MutableState<Boolean>, error: MutableState<String>, note: MutableState<String>, selected: MutableState<JSONObject?>, search: MutableState<String>, from: MutableState<String>, living: MutableState<Boolean>, to: MutableState<String>, evidence: MutableState<String>, tab: MutableIntState, seq: MutableIntState) = run {
    // Click handler: submits the residence in the given scope
    val onClick: () -> Unit = {
        scope.launch {
            submitResidence(submitting, error, note, selected, search, from, living, to, evidence, tab, seq)
        }
    }
    // run returns this lambda as the function's value, so each call to AddResidenceClick yields a
    // new callback.
    onClick
}
