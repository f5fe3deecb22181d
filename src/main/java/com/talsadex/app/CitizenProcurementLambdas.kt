/*
 * Holds fixed Compose content blocks for procurement screens: a bold "Status" label that needs a
 * Row, bold column labels for lazy-list items, and a title-with-subtitle and an empty-state item
 * for each of the awards and contracts sections.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * This one takes RowScope, so it can only be invoked inside a Row's content; the other seven need
 * the LazyItemScope of a lazy list item.
 */
internal val citizenProcurementLambda1: @Composable RowScope.() -> Unit = {
    Text("Status", fontWeight = FontWeight.Bold)
}

internal val citizenProcurementLambda2: @Composable LazyItemScope.() -> Unit = {
    Text("Entity", fontWeight = FontWeight.Bold)
}

internal val citizenProcurementLambda3: @Composable LazyItemScope.() -> Unit = {
    Text("Reference", fontWeight = FontWeight.Bold)
}

internal val citizenProcurementLambda4: @Composable LazyItemScope.() -> Unit = {
    Text("Action", fontWeight = FontWeight.Bold)
}

/**
 * Two Text calls are emitted with no wrapping layout, so how the title and subtitle are arranged
 * is left to the enclosing item.
 */
internal val citizenProcurementLambda5: @Composable LazyItemScope.() -> Unit = {
    Text("Awards", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text("Published procurement award decisions.", color = ProcMuted, fontSize = 11.sp)
}

/**
 * The message is handed to ProcurementEmpty.
 */
internal val citizenProcurementLambda6: @Composable LazyItemScope.() -> Unit = {
    ProcurementEmpty("No published awards.")
}

internal val citizenProcurementLambda7: @Composable LazyItemScope.() -> Unit = {
    Text("Contracts", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text("Public contract and completion information.", color = ProcMuted, fontSize = 11.sp)
}

internal val citizenProcurementLambda8: @Composable LazyItemScope.() -> Unit = {
    ProcurementEmpty("No public contracts.")
}
