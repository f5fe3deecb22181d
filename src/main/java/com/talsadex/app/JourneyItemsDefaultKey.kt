package com.talsadex.app

// Default content type for lazy items: every item gets the null type.
object JourneyItemsDefaultKey : (Any?) -> Void? {
  /**
   * Accepts any item, including null. The result never depends on it.
   */
  override fun invoke(item: Any?): Void? = null
}
