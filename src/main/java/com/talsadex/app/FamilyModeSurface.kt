/*
 * Wraps the mode content of a lazy list item in a light surface with 16dp rounded corners, passing
 * the shared mode state through unchanged.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FamilyModeSurface(mode: MutableState<String>) {
  Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFF8FAFC)) {
    FamilyModeSurfaceContent(mode)
  }
}
