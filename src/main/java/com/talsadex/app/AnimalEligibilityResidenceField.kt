/*
 * Renders a full-width residence text field as lazy list item content, bound to a string state the
 * caller supplies.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class AnimalEligibilityResidenceField(
    private val residenceState: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TalsadexTextField(
            value = residenceState.value,
            onValueChange = { residenceState.value = it },
            label = { Text(stringResource(R.string.animal_eligibility_residence_hint)) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
