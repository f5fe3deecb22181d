/*
 * Draws the list item at a given index as a white card with 15dp rounded corners and a 1dp light
 * border. The item is cast to JSONObject and passed to JourneyCredentialDetailsContent4. invoke
 * forwards the scope, index, composer and change flags unchanged to the stored content lambda.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class ItemsDefault8(private val items: List<Any?>) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Throws ClassCastException if the item is not a JSONObject, and IndexOutOfBoundsException for
     * an index outside items.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index] as JSONObject
        Surface(
            shape = RoundedCornerShape(15.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE6EAF1)),
        ) {
            JourneyCredentialDetailsContent4(item = item)
        }
    }

    // A compiled composable item lambda takes the composer and change flags as its last two arguments
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed)
    }
}
