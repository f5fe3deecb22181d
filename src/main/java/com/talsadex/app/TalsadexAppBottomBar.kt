/*
 * Renders the bottom navigation bound to the selected menu, writing both the selection and the
 * detail state on each choice.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TalsadexAppBottomBar(
    private val selectedState: MutableState<MainMenu>,
    private val detailState: MutableState<Entry?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Detail is cleared on every selection, even when the current tab is reselected, so no
        // open detail outlives a tab tap.
        TalsadexBottomBar(
            selected = selectedState.value,
            onSelect = {
                selectedState.value = it
                detailState.value = null
            }
        )
    }
}
