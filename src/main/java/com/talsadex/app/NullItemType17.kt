package com.talsadex.app

// Content type shared by every item of the list.
internal object NullItemType17 : (Any?) -> Nothing? {
    /**
     * The argument is unused; the result is always null, per item.
     */
    override fun invoke(item: Any?): Nothing? {
      return null
    }
  }
