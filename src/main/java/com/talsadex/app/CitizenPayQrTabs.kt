package com.talsadex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The caller owns the hoisted state and sees every change. Only indices 0 and 1 are ever written.
 */
@Composable
private fun CitizenPayQrTabs(tab: MutableIntState, latest: MutableState<String>, error: MutableState<String>) {
  // Selecting a tab clears the error; the first tab also clears the latest value.
  Tab(
    tab.intValue == 0,
    { tab.intValue = 0; latest.value = ""; error.value = "" },
    text = { Text("Show QR") },
    icon = { Icon(Icons.Outlined.Print, null) },
  )
  // Leaves latest untouched, so whatever it held survives switching to this tab.
  Tab(tab.intValue == 1, { tab.intValue = 1; error.value = "" }, text = { Text("Scan QR") }, icon = { Icon(Icons.Outlined.QrCodeScanner, null) })
}
