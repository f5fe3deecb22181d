/*
 * Shows a heading in bold with only its first character upper-cased under Locale.ROOT, so the
 * casing does not depend on the device language.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

@Composable
internal fun LazyItemScope.verifyTitle(heading: String) {
    Text(
        heading.replaceFirstChar { it.uppercase(Locale.ROOT) },
        fontWeight = FontWeight.Bold,
    )
}
