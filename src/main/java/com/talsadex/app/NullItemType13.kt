package com.talsadex.app

// Content type shared by every item of the list.
internal object NullItemType13 : (Any?) -> Nothing? {
    /**
     * Never inspects the item, so all items get one type.
     */
    override fun invoke(item: Any?): Nothing? {
      return null
    }
  }
