package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A list kept on the phone under one biodata key, joined by " · " as the biodata editor shows it
 * (key "goals" is the profile's "Goals / plans"). Items are added from the field and saved at once.
 */
@Composable
fun PersistentFormContent(key: String, addLabel: String, placeholder: String, onAction: (String) -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE) }
    var items by remember(key) { mutableStateOf(prefs.getString(key, "").orEmpty().split(" · ").map { it.trim() }.filter { it.isNotBlank() }) }
    var text by remember { mutableStateOf("") }
    fun save(next: List<String>) {
        items = next
        prefs.edit().putString(key, next.joinToString(" · ")).apply()
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TalsadexTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = { Text(placeholder) }, singleLine = true)
        // A blank entry is not added.
        Button(onClick = { save(items + text.trim()); text = ""; onAction("Saved") }, enabled = text.isNotBlank(), modifier = Modifier.align(Alignment.End)) { Text(addLabel) }
        items.forEach { item ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFF7F8FA)) {
                Text(item, Modifier.padding(12.dp), fontSize = 14.sp)
            }
        }
    }
}
