/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.talsadex.app

private val EntComedyDefaultKey = { _: Any? -> null }
