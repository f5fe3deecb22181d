package com.talsadex.app

/**
 * Private to this file; code, name and currency have no defaults.
 */
private data class ReportCountry(val code: String, val name: String, val currency: String)
