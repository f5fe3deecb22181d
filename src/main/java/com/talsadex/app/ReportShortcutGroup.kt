/*
 * Immutable titled group that holds an ordered list of shortcut entries.
 */
package com.talsadex.app

data class ReportShortcutGroup(
    val title: String,
    val entries: List<ReportShortcut>
)
