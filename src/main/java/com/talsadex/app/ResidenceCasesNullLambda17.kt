/*
 * Returns null for any item it is given, whatever its value.
 */
package com.talsadex.app

object ResidenceCasesNullLambda17 : Function1<Any?, Nothing?> {
  @Override
  public override fun invoke(item: Any?): Nothing? = null
}
