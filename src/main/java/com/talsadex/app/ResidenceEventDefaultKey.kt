/*
 * Returns null as the key for any event it receives.
 */
package com.talsadex.app

object ResidenceEventDefaultKey: Function1<CitizenPropertyEvent, Any?> {
  override fun invoke(it: CitizenPropertyEvent): Any? {
    return null
  }
}
