package com.talsadex.app

/**
 * Private to this file; name, mime and b64 are all plain strings.
 */
private data class ReportAttachment(val name: String, val mime: String, val b64: String)
