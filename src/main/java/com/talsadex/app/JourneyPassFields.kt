/*
 * Renders one transport pass, held as a JSON object, as a padded full-width column. The column
 * holds the pass type as a bold heading, then the status passed through credentialLabel, then nine
 * labelled facts, each read by a fixed key. Unlike the company credential card, rows are not
 * spaced apart and the status text keeps the default colour.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class JourneyPassFields(private val pass: JSONObject) {
    @Composable
    fun Content() {
        // Arrangement.Top stacks the rows with no gap between them.
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(pass.optString("passType"), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(credentialLabel(pass.optString("status")), fontSize = 12.sp)
            JourneyCredentialFact("Holder", pass.optString("holder"))
            // The "Pass number" label reads the "credentialId" key, not a key named after the
            // label.
            JourneyCredentialFact("Pass number", pass.optString("credentialId"))
            // The "Transport mode" label reads the "mode" key, and a missing key yields an empty
            // string.
            JourneyCredentialFact("Transport mode", pass.optString("mode"))
            JourneyCredentialFact("Operator", pass.optString("operator"))
            JourneyCredentialFact("Fare class", pass.optString("fareClass"))
            JourneyCredentialFact("Zones", pass.optString("zones"))
            JourneyCredentialFact("Valid from", pass.optString("validFrom"))
            JourneyCredentialFact("Expires", pass.optString("expiresAt"))
            JourneyCredentialFact("Issuer", pass.optString("issuer"))
        }
    }
}
