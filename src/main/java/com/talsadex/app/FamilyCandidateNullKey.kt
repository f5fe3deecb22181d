/*
 * Returns null for any argument, ignoring the value it receives.
 */
package com.talsadex.app

private object FamilyCandidateNullKey : (Any?) -> Nothing? {
  override fun invoke(value: Any?): Nothing? {
    return null
  }
}
