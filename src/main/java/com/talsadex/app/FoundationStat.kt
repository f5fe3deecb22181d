/*
 * Holds a named integer stat as an immutable value pair.
 */
package com.talsadex.app

data class FoundationStat(val name: String, val stat: Int)
