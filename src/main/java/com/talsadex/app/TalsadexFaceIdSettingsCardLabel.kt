/*
 * Renders the enrollment button's label from the shared status state, so it recomposes when the
 * status changes; a null status counts as not enrolled.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

internal class TalsadexFaceIdSettingsCardLabel(
    private val statusDelegate: MutableState<TalsadexFaceIdStatus?>,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        val status by statusDelegate
        Text(
                            text = if (status?.enrolled == true) "Re-enroll face" else "Enroll face",
                        )
    }
}
