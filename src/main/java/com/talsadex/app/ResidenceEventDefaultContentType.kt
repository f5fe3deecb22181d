/*
 * Returns null as the content type for every event passed in.
 */
package com.talsadex.app

object ResidenceEventDefaultContentType: Function1<CitizenPropertyEvent, Any?> {
  override fun invoke(it: CitizenPropertyEvent): Any? {
    return null
  }
}
