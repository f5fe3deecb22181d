/*
 * Renders one catalog entry held in a JSON object as a padded column of three lines: a title, a
 * grey detail line, and a row with the source text on the left and the rating in bold at the
 * right. The source and rating strings arrive ready-made, and only the two upper lines read fields
 * from the object.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

private class ConsumptionCatalogItemContent(
    private val item: JSONObject,
    private val source: String,
    private val rating: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The brand and its separator appear only when the brand is non-empty, so brand "Acme"
            // and name "Oats" give "Acme · Oats", while an empty brand gives just "Oats".
            Text("${if (item.cc("brand").isNotEmpty()) "${item.cc("brand")} · " else ""}${item.cc("name")}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // The price part is built only when "price" is present and not JSON null. Blank parts
            // are dropped before joining, so store "Mart" with no package, category or price shows
            // just "Mart" and never stray separators.
            Text(listOf(item.cc("storeName"), item.cc("packageLabel"), item.cc("category"), if (!item.isNull("price")) "${item.cc("currency")} ${item.cc("price")}" else "").filter { it.isNotBlank() }.joinToString(" · "), color = Color.Gray, fontSize = 11.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(source, color = Color.Gray, fontSize = 10.sp)
                Text(rating, color = Color(0xFF075985), fontWeight = FontWeight.Bold)
            }
        }
    }
}
