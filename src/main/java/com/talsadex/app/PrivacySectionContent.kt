/*
 * Renders the privacy settings rows. Two switches update shared state and save the choice to
 * SharedPreferences. Two rows pass an Entry to the open callback, and two hand the Context to
 * openNotifications and openPermissions. The switches display only what the MutableState holds;
 * this code writes the preference keys but never reads them.
 */
package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PrivacySectionContent(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val locationHistory: MutableState<Boolean>,
    private val nearbyPresence: MutableState<Boolean>,
    private val open: (Entry) -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(colScope: ColumnScope) = colScope.run {
        // The state is set first so the switch moves immediately. apply() then writes
        // "settings_location_history" asynchronously without blocking composition.
        SettingsSwitchRow("Location History", "Allow Talsadex to retain Timeline locations", Icons.Default.LocationOn, locationHistory.value) { enabled -> locationHistory.value = enabled; prefs.edit().putBoolean("settings_location_history", enabled).apply() }
        DashboardDivider()
        // Same pattern as the row above, under its own key, so neither switch overwrites the
        // other's saved value.
        SettingsSwitchRow("Nearby Presence", "Allow nearby discovery while using Talsadex", Icons.Default.Radar, nearbyPresence.value) { enabled -> nearbyPresence.value = enabled; prefs.edit().putBoolean("settings_nearby_presence", enabled).apply() }
        DashboardDivider()
        SettingsActionRow("Account visibility", "Public or private profile and posts", Icons.Default.Visibility) { open(Entry("Account visibility", "Public or private profile", Icons.Default.Visibility)) }
        DashboardDivider()
        SettingsActionRow("Live Location", "Share your location on your public profile", Icons.Default.MyLocation) { open(Entry("Live Location", "Live location sharing", Icons.Default.MyLocation)) }
        DashboardDivider()
        // These last two rows skip open. They are the only place this class uses the Context.
        SettingsActionRow("Notifications", "Open Android notification controls", Icons.Default.Notifications) { openNotifications(context) }
        DashboardDivider()
        SettingsActionRow("App permissions", "Camera, location and other Android permissions", Icons.Default.AdminPanelSettings) { openPermissions(context) }
    }
}
