/*
 * Returns null for any item; the parameter is never used.
 */
package com.talsadex.app

internal  object EdEducationItems5 {
    operator fun invoke(
        item: Any?,
    ): Nothing? = null
}
