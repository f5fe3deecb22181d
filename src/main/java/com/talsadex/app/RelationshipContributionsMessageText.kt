/*
 * Shows a message as small, 12 sp, error-coloured text as the content of a single lazy list item;
 * the item scope is entered but not otherwise used.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class RelationshipContributionsMessageText(private val msg: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
}
