/*
 * Returns null for every item and never reads the argument.
 */
package com.talsadex.app

internal  object EdEducationItems37 {
    operator fun invoke(
        item: Any?,
    ): Nothing? = null
}
