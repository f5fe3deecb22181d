/*
 * Wraps a refresh for one JSON item as a () -> Unit value that can serve as a callback.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CitizenDebtRefreshAction(
    private val item: JSONObject,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val entries: MutableState<List<JSONObject>>,
    private val notices: MutableState<List<JSONObject>>,
    private val debt: MutableState<JSONObject?>,
    private val mode: MutableState<String>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // optString returns an empty string when debtId is absent, and that is passed on
        // unchanged.
        refreshDebts(scope, loading, error, entries, notices, debt, mode, context, item.optString("debtId"))
    }
}
