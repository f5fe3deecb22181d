package com.talsadex.app

// Default content type: every item maps to null.
object NullLambda : (Any) -> Any? {
  /**
   * Declared Nothing?, so the result is always null whatever item is passed.
   */
  override fun invoke(v: Any): Nothing? = null
}
