/*
 * Defines the five main menu entries, each pairing a display label with a Material default icon;
 * their declaration order sets their ordinals and the order entries are listed in.
 */
package com.talsadex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainMenu(val label: String, val icon: ImageVector) {
    HOME("Home", Icons.Default.Home),
    JOURNEY("Journey", Icons.Default.Place),
    ACCESS("Access", Icons.Default.List),
    PARTICIPATE("Participate", Icons.Default.CheckCircle),
    SETTINGS("Settings", Icons.Default.Settings),
}
