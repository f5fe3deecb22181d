/*
 * Maps an index to whatever contentType returns for the property case there.
 */
package com.talsadex.app

class ResidenceCasesContentTypeLambda7(
  private val contentType: (Any?) -> Any?,
  private val items: List<CitizenPropertyCase>,
) : Function1<Int, Any?> {
  @Override
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
