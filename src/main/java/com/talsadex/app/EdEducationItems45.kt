/*
 * Ignores its argument and always yields null for any item.
 */
package com.talsadex.app

internal  object EdEducationItems45 {
    operator fun invoke(
        item: Any?,
    ): Nothing? = null
}
