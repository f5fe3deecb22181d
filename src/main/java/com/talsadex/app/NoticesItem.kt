/*
 * Lists a debt's notices inside a titled DebtSection, each showing its title, body text and
 * creation time, then offers a button that asks the server to mark them read. The button passes
 * the shared busy, error, message, debt, loading, entries, notices and mode states, with a
 * mark_read operation keyed by r's debtId, to sendCitizenDebtRequest. It is disabled whenever busy
 * is true.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NoticesItem(
    private val detailNotices: List<JSONObject>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val r: JSONObject,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val message: MutableState<String>,
    private val debt: MutableState<JSONObject?>,
    private val loading: MutableState<Boolean>,
    private val entries: MutableState<List<JSONObject>>,
    private val notices: MutableState<List<JSONObject>>,
    private val mode: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        DebtSection("Monthly updates & notices") {
            // optString yields an empty string for a missing key, so an incomplete notice renders
            // blank text instead of throwing.
            detailNotices.forEach { notice ->
                Text(notice.optString("title"), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Text(notice.optString("body_text"), color = Color.Gray, fontSize = 11.sp)
                Text(notice.optString("created_at"), color = Color.Gray, fontSize = 10.sp)
                // The divider follows every notice, including the last, so it also separates the
                // list from the button.
                HorizontalDivider()
            }
            // Marks this debt's notices as read on the server.
            TextButton({
                sendCitizenDebtRequest(
                    scope,
                    busy,
                    error,
                    message,
                    debt,
                    loading,
                    entries,
                    notices,
                    mode,
                    context,
                    JSONObject().put("operation", "mark_read").put("debt_id", r.optString("debtId")),
                )
            }, enabled = !busy.value) { Text("Mark all notices read") }
        }
    }
}
