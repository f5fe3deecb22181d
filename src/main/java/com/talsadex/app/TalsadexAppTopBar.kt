/*
 * Builds the top bar for the open detail entry and renders nothing while the detail state is null.
 * Profile-domain entries get a plain white row with a back arrow. Every other entry gets a
 * Material TopAppBar with title, navigation and the profile action. Both back paths close the
 * detail by nulling the shared state, as the bottom bar also does.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TalsadexAppTopBar(
    private val selfProfile: Entry,
    private val detailState: MutableState<Entry?>
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        detailState.value?.let { currentDetail ->
            // Profile screens only get a bare back button instead of a full app bar
            if (currentDetail.serviceDomain == "profile" || currentDetail.serviceDomain == "profile-location") {
                // Background precedes statusBarsPadding, so the white fill also covers the status
                // bar inset. Height follows the padding, so the 44dp row sits below that inset.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .statusBarsPadding()
                        .height(44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    IconButton(onClick = { detailState.value = null }) { TalsadexGlyph("←", textColor = TalsadexBlack) }
                }
            } else {
                TopAppBar(
                    title = { TopBarTitle(currentDetail) },
                    navigationIcon = { TopBarNavigation(currentDetail) },
                    actions = { ProfileActionSlot(selfProfile, detailState).invoke(this) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
                )
            }
        }
    }
}
