/*
 * Returns null regardless of item, so no value is produced.
 */
package com.talsadex.app

internal  object EdEducationItems49 {
    operator fun invoke(
        item: Any?,
    ): Nothing? = null
}
