/*
 * Renders the account settings rows inside a column. Three rows pass an Entry to the open
 * callback. The country and currency rows show the codes held in the shared MutableState and, when
 * tapped, only set a picker flag to true. The caller owns these state objects, so whatever shows
 * the pickers and writes new codes must use the same instances for these rows to redraw.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Currency
import java.util.Locale

/**
 * Implements the composable function type, so an instance can be passed directly as a column's
 * content. AccountSectionItem builds a new instance on every call.
 */
internal class AccountSectionContent(
    private val open: (Entry) -> Unit,
    private val countryCode: MutableState<String>,
    private val countryPicker: MutableState<Boolean>,
    private val currencyCode: MutableState<String>,
    private val currencyPicker: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(colScope: ColumnScope) = colScope.run {
        // Each Entry repeats the row's title, with a shorter subtitle than the row's description.
        SettingsActionRow("Account", "Edit biodata and public profile fields", Icons.Default.Person) { open(Entry("Account", "Identity and profile information", Icons.Default.Person)) }
        DashboardDivider()
        SettingsActionRow("Digital Presence", "Photograph renewal and linked online accounts", Icons.Default.Public) { open(Entry("Digital Presence", "Photograph and online accounts", Icons.Default.Public)) }
        DashboardDivider()
        SettingsActionRow("Verification", "Review the identity fields used by your profile", Icons.Default.VerifiedUser) { open(Entry("Verification", "Identity verification", Icons.Default.VerifiedUser)) }
        DashboardDivider()
        // Reading the state here ties this row to it, so a new code written after the picker
        // closes recomposes the row.
        val country = countryCode.value
        // displayCountry uses the device's default locale, so "DE" shows as "Germany" on an
        // English device. ifBlank covers codes that give a blank name, such as an empty code.
        SettingsActionRow("Country", Locale("", country).displayCountry.ifBlank { country }, Icons.Default.Public) { countryPicker.value = true }
        DashboardDivider()
        // Unknown currency codes fall back to showing the raw code
        SettingsActionRow(
            "Currency",
            runCatching { val code = currencyCode.value; "$code · ${Currency.getInstance(code).displayName}" }
                .getOrDefault(currencyCode.value),
            Icons.Default.Payments
        ) { currencyPicker.value = true }
    }
}
