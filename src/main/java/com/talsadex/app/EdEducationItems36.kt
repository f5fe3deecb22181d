/*
 * Renders element i of items as an EdCard filled from named fields of that element's JSONObject.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class EdEducationItems36(private val items: List<*>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
                // A non-JSONObject element makes this cast throw ClassCastException.
                val item = items[i] as JSONObject
                EdCard(
                    item.edu("title"),
                    item.eduLines("credential_type", "issued_on"),
                    item.edu("verification_code"),
                    item.edu("credential_state"),
                )
            
    }
}
