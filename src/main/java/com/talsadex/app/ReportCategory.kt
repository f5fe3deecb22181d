/*
 * Pairs a category label with a count; domain defaults to an empty string.
 */
package com.talsadex.app

internal data class ReportCategory(val label: String, val count: Int, val domain: String = "")
