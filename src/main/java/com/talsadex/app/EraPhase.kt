package com.talsadex.app

/**
 * Private to this file; equality compares the entities list element by element, in order.
 */
@Suppress("unused")
private data class EraPhase(val name: String, val period: String, val development: String, val entities: List<EraEntity>)
