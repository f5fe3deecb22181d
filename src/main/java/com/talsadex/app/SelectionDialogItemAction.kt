/*
 * A no-argument function that passes its stored value to the selection callback.
 */
package com.talsadex.app

private class SelectionDialogItemAction(
    private val onSelect: (String) -> Unit,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        onSelect(value)
    }
}
