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
                // A non-JSONObject element at i throws ClassCastException; the scope parameter
                // goes unused.
                val item = items[i] as JSONObject
                EdCard(
                    edu(item, "title"),
                    eduLines(item, "credential_type", "issued_on"),
                    edu(item, "verification_code"),
                    edu(item, "credential_state"),
                )
            
    }
}
