/*
 * A step card in the report form that opens the face scan once the report has enough content to
 * submit. It only reads the shared MutableState holders, so the card recomposes whenever any of
 * them changes. Its one write is setting faceScanOpen to true. Whatever shows the scan has to
 * watch that flag, and reporterFaceToken only chooses the button label.
 */
package com.talsadex.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The holders are passed in rather than created here, so the same values stay in step with the
 * other parts of the form that edit them.
 */
internal class ReportVerifyItem(
    private val busy: MutableState<Boolean>,
    private val person: MutableState<ReportPerson?>,
    private val photo: MutableState<Bitmap?>,
    private val attachments: MutableState<List<ReportAttachment>>,
    private val evidenceText: MutableState<String>,
    private val violation: MutableState<ReportViolation?>,
    private val onlineStatement: MutableState<String>,
    private val onlineUrl: MutableState<String>,
    private val selectedPolice: MutableState<PoliceOffense?>,
    private val faceScanOpen: MutableState<Boolean>,
    private val reporterFaceToken: MutableState<String?>,
) {
    /**
     * Because this is an operator, an instance is called like a composable function with the
     * LazyItemScope of its list item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp) {
            Column(Modifier.fillMaxWidth().padding(14.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null)
                    Text("4 · Verify reporter", fontWeight = FontWeight.SemiBold)
                }
                Text("A fresh TALSADEX Face ID scan is required before this report can be submitted.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // The button is also disabled while busy is true or the person is
                // streamerProtected, and a null person does not block it because of the != true
                // check. For example, an ONLINE_PHONE violation with only a URL counts as
                // evidence, but a violation with any other reportContext and only a URL leaves the
                // button disabled.
                Button(
                    onClick = { faceScanOpen.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    // Needs some evidence and either a violation or a police offense selected
                    enabled = !busy.value &&
                        person.value?.streamerProtected != true &&
                        (photo.value != null || attachments.value.isNotEmpty() || evidenceText.value.isNotBlank() || (violation.value?.reportContext == "ONLINE_PHONE" && (onlineStatement.value.isNotBlank() || onlineUrl.value.isNotBlank()))) &&
                        (violation.value != null || selectedPolice.value != null),
                    content = { Text(if (reporterFaceToken.value != null) "Face ID verified · scan again" else "Verify with TALSADEX Face ID") },
                )
            }
        }
    }
}
