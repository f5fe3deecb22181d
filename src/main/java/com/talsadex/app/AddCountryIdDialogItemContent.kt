/*
 * Renders one row of a lazy list for a given index: the type's title, an optional metadata line,
 * and an Add button that reflects whether the type is already added or is being added. The
 * composable content is held as a lambda field. The Function4 override passes the composer and
 * change flags straight through to it. Clicking the button hands the row's SupportedIdType to
 * onAdd.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AddCountryIdDialogItemContent(
    private val items: List<SupportedIdType>,
    private val addedIds: Set<String>,
    private val onAdd: Function1<SupportedIdType, Unit>,
    private val busyId: String?,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Looks up the row by index, so an index outside items throws. A type counts as added when its
     * documentTypeId is in addedIds.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val type = items[index]
        val added = addedIds.contains(type.documentTypeId)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = type.title,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                // Builds the secondary line from non-blank fields only, joined with a middle dot.
                // For example, issuer "X", documentClass "NATIONAL_ID" and catalogStatus "ACTIVE"
                // give "X · National id · Active".
                val metaParts = mutableListOf<String>()
                if (type.issuer.isNotBlank()) metaParts.add(type.issuer)
                if (type.documentClass.isNotBlank()) {
                    metaParts.add(type.documentClass.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() })
                }
                if (type.catalogStatus.isNotBlank()) {
                    metaParts.add(type.catalogStatus.lowercase().replaceFirstChar { it.uppercase() })
                }
                val meta = metaParts.joinToString(" · ")

                // When all three fields are blank, the whole meta Text is skipped rather than
                // drawn empty.
                if (meta.isNotBlank()) {
                    Text(
                        text = meta,
                        fontSize = 10.sp,
                        color = Color(0xFF667085),
                    )
                }
            }

            // The button is disabled once the type is added, or while busyId equals this type's
            // id. Only the busy row is locked, and a null busyId leaves every un-added row
            // enabled.
            TextButton(
                onClick = { onAdd.invoke(type) },
                enabled = !added && busyId != type.documentTypeId,
            ) {
                Text(
                    text = when {
                        added -> "Added"
                        busyId == type.documentTypeId -> "Adding…"
                        else -> "Add"
                    },
                )
            }
        }
        HorizontalDivider(color = Color(0xFFF0F1F3))
    }

    // A composable lambda is compiled to a function that also takes the composer and the change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed)
    }
}
