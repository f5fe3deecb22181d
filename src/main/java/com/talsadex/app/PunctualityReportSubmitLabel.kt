/*
 * Gives the submit button its label, which shows a progress wording while busy is true.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.PunctualityReportSubmitLabel(busy: MutableState<Boolean>) {
  // Reading busy.value here makes the label recompose when the flag changes.
  Text(if (busy.value) "Submitting…" else "Submit report")
}
