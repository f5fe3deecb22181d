package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The detail for an entry that no screen handles: its title and subtitle, a note, and a button that
 * hands the request to onAction. The note is the caller's text; sending clears it.
 */
@Composable
fun DefaultActionContent(entry: Entry, text: String, onText: (String) -> Unit, onAction: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(entry.title, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        if (entry.subtitle.isNotBlank()) Text(entry.subtitle, color = Color(0xFF667085), fontSize = 12.sp)
        OutlinedTextField(text, onText, Modifier.fillMaxWidth(), label = { Text("Details") }, minLines = 3)
        Button(onClick = { onAction("${entry.title}: request sent"); onText("") }, enabled = text.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            Text("Send")
        }
    }
}
