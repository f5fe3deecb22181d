/*
 * Pairs a connection option's code with the label shown for it.
 */
package com.talsadex.app

data class ProfileConnectionChoice(val code: String, val label: String)
