/*
 * Shows the punctuality report form as one lazy list item, drawn on a white surface with 16dp
 * rounded corners around PunctualityReportContent.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Hands the caller's state holders through unchanged, so the content works on the same
 * MutableState objects the caller owns.
 */
@Composable
fun LazyItemScope.PunctualityReportFormItem(username: MutableState<String>, kind: MutableState<String>, categories: List<String>, reference: MutableState<String>, scheduled: MutableState<String>, noShow: MutableState<Boolean>, arrived: MutableState<String>) { Surface(shape = RoundedCornerShape(16.dp), color = Color.White) { PunctualityReportContent(username, kind, categories, reference, scheduled, noShow, arrived) } }
