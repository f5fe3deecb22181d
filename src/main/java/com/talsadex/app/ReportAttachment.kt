package com.talsadex.app

/**
 * name, mime and b64 are all plain strings.
 */
internal data class ReportAttachment(val name: String, val mime: String, val b64: String)
