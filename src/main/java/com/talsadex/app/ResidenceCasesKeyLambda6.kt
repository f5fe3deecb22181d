/*
 * Maps an index to the key that key returns for the case there.
 */
package com.talsadex.app

class ResidenceCasesKeyLambda6(
  private val key: (Any?) -> Any,
  private val items: List<CitizenPropertyCase>,
) : Function1<Int, Any?> {
  @Override
  public override fun invoke(index: Int): Any = key(items[index])
}
