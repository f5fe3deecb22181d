/*
 * Click handler that selects a report for reply by storing its ID.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReplySelectAction(
    private val report: JSONObject,
    private val replyIdState: MutableState<String>,
    private val replyState: MutableState<String>
) : () -> Unit by {
        replyIdState.value = report.optString("report_id")
        /**
         * Clears any draft typed for a previously selected report.
         */
        replyState.value = ""
    }
