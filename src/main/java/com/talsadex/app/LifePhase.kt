/*
 * Labelled age band; a null maxAge leaves the band without an upper bound.
 */
package com.talsadex.app

data class LifePhase(val code: String, val label: String, val ages: String, val minAge: Int, val maxAge: Int?)
