/*
 * Renders a full-width breed text field as lazy list item content; it reads and writes a string
 * state owned by the caller, so the caller sees each edit.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Implementing the composable function type lets an instance be passed directly as lazy item
 * content.
 */
internal class AnimalEligibilityBreedField(
    private val breedState: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TalsadexTextField(
            value = breedState.value,
            onValueChange = { breedState.value = it },
            label = { Text(stringResource(R.string.animal_eligibility_breed_hint)) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
