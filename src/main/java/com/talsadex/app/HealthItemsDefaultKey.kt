/*
 * Default key function that returns null for every item.
 */
package com.talsadex.app

private object HealthItemsDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
