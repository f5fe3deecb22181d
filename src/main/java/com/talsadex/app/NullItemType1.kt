package com.talsadex.app

// Content type shared by every item of the list.
internal object NullItemType1 : (Any?) -> Nothing? {
    /**
     * The item is ignored; every call gives the same null type.
     */
    override fun invoke(item: Any?): Nothing? {
      return null
    }
  }
