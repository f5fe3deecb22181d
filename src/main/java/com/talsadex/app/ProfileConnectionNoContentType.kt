/*
 * A content-type function that returns null for every entry.
 */
package com.talsadex.app

private object ProfileConnectionNoContentType : (ProfileConnectionEntry) -> Nothing? {
    override fun invoke(item: ProfileConnectionEntry): Nothing? {
        return null
    }
}
