/*
 * Wraps the family entry form in a rounded card with a light fill and a thin border, for drawing
 * as a lazy list item. The coroutine scope, the scope key, the action callback and every shared
 * state are forwarded unchanged to FamilyPeopleTabFormContent.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class FamilyPeopleTabItemSurface(
    private val nameDelegate: MutableState<String>,
    private val birthDateDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val scopeKey: String,
    private val amountDelegate: MutableState<String>,
    private val currencyDelegate: MutableState<String>,
    private val payloadDelegate: MutableState<FamilyPayload?>,
    private val onAction: (String) -> Unit,
    private val errorDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFFF8FAFC),
            border = BorderStroke(1.dp, Color(0xFFE4E7EC))
        ) {
            // A fresh form object is built and invoked on every composition. Since all its values
            // live in the passed MutableStates, rebuilding it loses no typed input.
            FamilyPeopleTabFormContent(
                nameDelegate,
                birthDateDelegate,
                busyDelegate,
                coroutineScope,
                scopeKey,
                amountDelegate,
                currencyDelegate,
                payloadDelegate,
                onAction,
                errorDelegate
            )()
        }
    }
}
