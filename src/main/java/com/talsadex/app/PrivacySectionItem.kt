/*
 * Wraps the privacy rows in a section titled "PRIVACY" for use as a lazy list item. A fresh
 * PrivacySectionContent is built on every composition; it holds only the references passed in.
 */
package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PrivacySectionItem(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val locationHistory: MutableState<Boolean>,
    private val nearbyPresence: MutableState<Boolean>,
    private val open: (Entry) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) = itemScope.run {
        SettingsSection("PRIVACY") { PrivacySectionContent(prefs, context, locationHistory, nearbyPresence, open).invoke(this) }
    }
}
