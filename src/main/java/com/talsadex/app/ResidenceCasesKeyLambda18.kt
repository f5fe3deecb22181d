/*
 * Maps an index to the key that key returns for the document there.
 */
package com.talsadex.app

class ResidenceCasesKeyLambda18(
  private val key: (Any?) -> Any,
  private val items: List<CitizenPropertyDocument>,
) : Function1<Int, Any?> {
  @Override
  public override fun invoke(index: Int): Any = key(items[index])
}
