package com.talsadex.app

/**
 * One named factor with score, weight, double-valued contribution, and a note.
 */
data class CreditFactor(val name: String, val score: Int, val weight: Int, val contribution: Double, val note: String)
