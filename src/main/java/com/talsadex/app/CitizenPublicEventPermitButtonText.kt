/*
 * Picks the permit form's button label from editingCase: null means a new application is being
 * written, and any other value means an existing case is being revised.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.CitizenPublicEventPermitButtonText(editingCase: MutableState<String?>) = Text(
        text = if (editingCase.value == null) {
            "Submit permit application"
        } else {
            "Save revised application"
        }
)
