/*
 * Turns a list index into an item key by applying key to items[index].
 */
package com.talsadex.app

internal class EraPhaseKey(private val key: (EraPhase) -> Any, private val items: List<EraPhase>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
