/*
 * Turns a list index into the content type of the phase at that position.
 */
package com.talsadex.app

internal class EraPhaseContentType(private val contentType: (EraPhase) -> Any?, private val items: List<EraPhase>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
