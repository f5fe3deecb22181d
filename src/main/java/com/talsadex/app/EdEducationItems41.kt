/*
 * Returns null for every item; the argument is never read.
 */
package com.talsadex.app

internal  object EdEducationItems41 {
    operator fun invoke(
        item: Any?,
    ): Nothing? = null
}
