/*
 * Renders a full-width income text field as lazy list item content, reading from and writing to a
 * caller-owned string state.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class AnimalEligibilityIncomeField(
    private val incomeState: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TalsadexTextField(
            value = incomeState.value,
            onValueChange = { incomeState.value = it },
            label = { Text(stringResource(R.string.animal_eligibility_income_hint)) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
