package com.talsadex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The caller owns the selected index and sees every change. Index 0 is the Pay (scan) tab, 1 the
 * Receive (show) tab, as the screen draws them.
 */
@Composable
internal fun CitizenPayQrTabs(selectedIndex: Int, onSelectIndex: (Int) -> Unit) {
  Tab(selectedIndex == 0, { onSelectIndex(0) }, text = { Text("Scan QR") }, icon = { Icon(Icons.Outlined.QrCodeScanner, null) })
  Tab(selectedIndex == 1, { onSelectIndex(1) }, text = { Text("Show QR") }, icon = { Icon(Icons.Outlined.Print, null) })
}
