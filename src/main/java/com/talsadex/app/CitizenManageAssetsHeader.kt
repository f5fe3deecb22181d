/*
 * Draws the Manage Assets title row: a wallet icon, heading and subtitle, and a refresh button.
 * The caller shares the MutableState holders with it. The button reads loading to decide whether
 * it is enabled. A tap launches CitizenManageAssetsScreenReload in the given coroutine scope and
 * passes it setters that write loading, error, assets and requests back into those holders.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CitizenManageAssetsHeader(
    private val scope: CoroutineScope,
    private val username: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val assets: MutableState<List<CitizenHouseholdAsset>>,
    private val requests: MutableState<List<CitizenAssetRequest>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.AccountBalanceWallet, null, modifier = Modifier.size(26.dp), tint = Color(0xFF0B57D0))
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the text column all the width the icons leave over, which pushes the
            // refresh button to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Manage Assets", fontWeight = FontWeight.Bold, fontSize = 24.sp)
                Text(
                    "Personal, joint and household-earned interests",
                    fontSize = 11.sp,
                    color = Color(0xFF667085)
                )
            }
            // The button is disabled while loading is true, so no second reload can start while
            // the first one's callback has the flag set.
            IconButton(
                enabled = !loading.value,
                onClick = { scope.launch { CitizenManageAssetsScreenReload(username, { loading.value = it }, { error.value = it.orEmpty() }, { assets.value = it }, { requests.value = it }) } }
            ) {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "Refresh assets"
                )
            }
        }
    }
}
