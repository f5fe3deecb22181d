/*
 * Places the residency form inside a lazy-list item as a white card with 16 dp rounded corners. It
 * forwards the coroutine scope and all eleven state holders untouched, so the form and its caller
 * share the same state.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CitizenResidencyItem(private val scope: CoroutineScope, private val from: MutableState<String>, private val living: MutableState<Boolean>, private val to: MutableState<String>, private val evidence: MutableState<String>, private val submitting: MutableState<Boolean>, private val selected: MutableState<JSONObject?>, private val error: MutableState<String?>, private val note: MutableState<String?>, private val search: MutableState<String>, private val tab: MutableIntState, private val seq: MutableIntState) {
    /**
     * Declared on LazyItemScope, so it can only be invoked from inside a lazy list's item content.
     */
    @Composable operator fun LazyItemScope.invoke() {
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
            // A fresh form object is built on every recomposition. It holds only references, so no
            // state is lost.
            CitizenResidencyForm(scope, from, living, to, evidence, submitting, selected, error, note, search, tab, seq).invoke()
        }
    }
}
