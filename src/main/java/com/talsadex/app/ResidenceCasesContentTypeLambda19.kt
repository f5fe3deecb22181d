/*
 * Maps an index to whatever contentType returns for the property document at that index.
 */
package com.talsadex.app

class ResidenceCasesContentTypeLambda19(
  private val contentType: (Any?) -> Any?,
  private val items: List<CitizenPropertyDocument>,
) : Function1<Int, Any?> {
  @Override
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
