/*
 * Renders one company employment credential, held as a JSON object, as a padded full-width column.
 * The column holds the company name as a bold heading, then the status passed through
 * credentialLabel in the theme's primary colour, then nine labelled facts, each read by a fixed
 * key.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class JourneyCredentialCompanyFields(private val credential: JSONObject) {
    @Composable
    fun Content() {
        // spacedBy(5.dp) puts 5 dp between neighbouring rows only, not before the first row or
        // after the last.
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            // optString returns an empty string for a missing key, so an absent field passes "" on
            // rather than throwing.
            Text(credential.optString("companyName"), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(credentialLabel(credential.optString("status")), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            JourneyCredentialFact("Employee", credential.optString("name"))
            JourneyCredentialFact("Employee number", credential.optString("employeeNumber"))
            // The "Position" label reads the "role" key, so the label and the key differ here.
            JourneyCredentialFact("Position", credential.optString("role"))
            JourneyCredentialFact("Workplace", credential.optString("workplace"))
            JourneyCredentialFact("Employment type", credential.optString("employmentType"))
            JourneyCredentialFact("Employment status", credential.optString("employmentStatus"))
            JourneyCredentialFact("Started", credential.optString("startDate"))
            JourneyCredentialFact("Issued", credential.optString("issuedAt"))
            JourneyCredentialFact("Expires", credential.optString("expiresAt"))
        }
    }
}
