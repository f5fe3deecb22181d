/*
 * Wraps a property so a click passes its id to the callback.
 */
package com.talsadex.app

internal class PropertyDetailsClick(
    private val onProperty: (String) -> Unit,
    private val p: CitizenPropertyProperty
) : () -> Unit {
    override fun invoke() {
        onProperty(p.id)
    }
}
