/*
 * Supplies the top-bar action slot, whose single button opens the app's own profile entry by
 * writing it into the shared detail state.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileActionSlot(
    private val selfProfile: Entry,
    private val detailState: MutableState<Entry?>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Any non-null detail keeps the top bar visible.
        IconButton(onClick = { detailState.value = selfProfile }) { TalsadexGlyph("◉") }
    }
}
