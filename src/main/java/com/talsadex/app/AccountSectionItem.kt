/*
 * Wraps the account rows in a section titled "ACCOUNT" so they can be used as a lazy list item,
 * and passes all five arguments through unchanged.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountSectionItem(
    private val open: (Entry) -> Unit,
    private val countryCode: MutableState<String>,
    private val countryPicker: MutableState<Boolean>,
    private val currencyCode: MutableState<String>,
    private val currencyPicker: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) = itemScope.run {
        // Inside the section's lambda, this is the ColumnScope that the content's invoke needs.
        SettingsSection("ACCOUNT") { AccountSectionContent(open, countryCode, countryPicker, currencyCode, currencyPicker).invoke(this) }
    }
}
