/*
 * Renders a full-width text field for human obligations as lazy list item content, bound to a
 * string state the caller owns.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class AnimalEligibilityHumanObligationsField(
    private val humanObligationsState: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TalsadexTextField(
            value = humanObligationsState.value,
            onValueChange = { humanObligationsState.value = it },
            label = {
                Text(stringResource(R.string.animal_eligibility_human_obligations_hint))
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
