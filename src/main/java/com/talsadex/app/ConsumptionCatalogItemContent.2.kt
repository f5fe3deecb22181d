/*
 * Adds one card per JSON catalog item to a lazy list, rendering its name and quantity, category,
 * portion with calorie range, rating out of ten, rating basis and preparation note as stacked text
 * lines.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal fun LazyListScope.consumptionCatalogItemContent(
    items: List<JSONObject>
) {
    // Rows are keyed by position only, and an empty list adds nothing.
    items(items) { item ->
        val nutritionText = if (item.isNull("nutritionRating")) "Unrated" else "${item.optInt("nutritionRating")}/10"
        // Only the exact value GENERIC_RUBRIC gets the readable label; any other basis is shown as
        // returned.
        val basisText = if (item.cc("ratingBasis") == "GENERIC_RUBRIC") "Generic rubric estimate" else item.cc("ratingBasis")
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("${item.cc("itemName")} x${item.optInt("quantity")}", fontWeight = FontWeight.SemiBold)
                Text(item.cc("category"))
                Text("${item.cc("portionSize")} - ${item.cc("estimatedCalorieRange")}")
                Text("Nutrition rating: $nutritionText")
                Text("Rating basis: $basisText")
                Text(item.cc("preparationNote"))
            }
        }
    }
}
