/*
 * Shows the dashboard screen for the selected menu and routes each screen's callbacks into shared
 * state: toast messages go to the snackbar state and detail requests go to the detail state. The
 * selection is part of the key too, so switching menus also starts the chosen screen with fresh
 * remembered state.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

internal class TalsadexAppPullToRefreshContent(
    private val selectedState: MutableState<MainMenu>,
    private val refreshGenerationState: MutableIntState,
    private val snackbarState: MutableState<String?>,
    private val detailState: MutableState<Entry?>
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Keyed on the refresh generation so a pull-to-refresh recreates the screen
        key(selectedState.value, refreshGenerationState.intValue) {
            when (selectedState.value) {
                MainMenu.HOME -> HomeScreen(toast = { snackbarState.value = it }, onDetail = { detailState.value = it })
                MainMenu.JOURNEY -> JourneyScreen(onDetail = { detailState.value = it }, toast = { snackbarState.value = it })
                // The three dashboard screens receive only a detail opener and have no way to post
                // a toast.
                MainMenu.ACCESS -> AccessDashboardScreen(open = { detailState.value = it })
                MainMenu.PARTICIPATE -> ParticipateDashboardScreen(open = { detailState.value = it })
                MainMenu.SETTINGS -> SettingsDashboardScreen(open = { detailState.value = it })
            }
        }
    }
}
