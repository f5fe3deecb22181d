package com.talsadex.app

/**
 * code, name and currency have no defaults.
 */
internal data class ReportCountry(val code: String, val name: String, val currency: String)
