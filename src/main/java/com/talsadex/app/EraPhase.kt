package com.talsadex.app

/**
 * Equality compares the entities list element by element, in order.
 */
internal data class EraPhase(val name: String, val period: String, val development: String, val entities: List<EraEntity>)
