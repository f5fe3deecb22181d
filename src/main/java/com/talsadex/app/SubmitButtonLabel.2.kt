/*
 * Supplies the submit button's content. While a submission is in flight it shows a small spinner,
 * and otherwise it shows the button's text.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SubmitButtonLabel(submitting: Boolean) {
    // The spinner replaces the text instead of sitting beside it.
    if (submitting) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Add to Crowdsource")
}
