/*
 * Wraps the security rows in a section titled SECURITY for use as a lazy list item, passing all
 * three arguments through unchanged.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SettingsDashboardSecurityItem(
    secure: Boolean,
    context: Context,
    open: (Entry) -> Unit,
) = SettingsSection("SECURITY") {
    SettingsDashboardSecurityContent(
        secure = secure,
        context = context,
        open = open
    )
}
