/*
 * Item function that ignores its argument and always returns null.
 */
package com.talsadex.app

import kotlin.jvm.internal.Lambda

object ItemsDefault5 : Lambda<Void?>(1), Function1<Any?, Void?> { override fun invoke(item: Any?): Void? = null }
