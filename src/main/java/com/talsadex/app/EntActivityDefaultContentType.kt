/*
 * A content-type function that ignores its item and always returns null.
 */
package com.talsadex.app

private val EntActivityDefaultContentType = { _: Any? -> null }
