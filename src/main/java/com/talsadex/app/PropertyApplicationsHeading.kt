/*
 * Supplies the bold 13sp "Applications" heading in PropertyInk as item content, callable only
 * where a LazyItemScope exists, such as a lazy list item.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val propertyApplicationsHeading: @Composable LazyItemScope.() -> Unit = {
    Text("Applications", color = PropertyInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
