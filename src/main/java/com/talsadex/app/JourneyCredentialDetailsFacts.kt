/*
 * Renders a credential record as a padded, top- and start-aligned column of labeled facts, one
 * JourneyCredentialFact per JSON field, in a fixed order.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class JourneyCredentialDetailsFacts(
  private val data: JSONObject?,
) {
  @Composable
  operator fun invoke() {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(15.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Each value falls back to an empty string: optString returns the given default when the key
      // is missing, and orEmpty covers a null record, so a null data still renders all ten rows
      // with blank values.
      JourneyCredentialFact(
        "Legal name",
        data?.optString("name", "").orEmpty(),
      )
      JourneyCredentialFact(
        "ID number",
        data?.optString("identifier", "").orEmpty(),
      )
      JourneyCredentialFact(
        "Birth date",
        data?.optString("birthDate", "").orEmpty(),
      )
      JourneyCredentialFact(
        "Birth place",
        data?.optString("birthPlace", "").orEmpty(),
      )
      JourneyCredentialFact(
        "Sex",
        data?.optString("sex", "").orEmpty(),
      )
      JourneyCredentialFact(
        "Country",
        data?.optString("country", "").orEmpty(),
      )
      JourneyCredentialFact(
        "Jurisdiction",
        data?.optString("issuingJurisdiction", "").orEmpty(),
      )
      // The issued and expiry dates are shown exactly as the strings stored under issuedAt and
      // expiresAt, with no parsing or formatting here.
      JourneyCredentialFact(
        "Issued",
        data?.optString("issuedAt", "").orEmpty(),
      )
      JourneyCredentialFact(
        "Expires",
        data?.optString("expiresAt", "").orEmpty(),
      )
      JourneyCredentialFact(
        "Issuing authority",
        data?.optString("issuer", "").orEmpty(),
      )
    }
  }
}
