/*
 * When invoked, turns a linked service into an Entry with a fixed account-balance icon and hands
 * it to onOpen.
 */
package com.talsadex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance

internal class ActOpenServiceAction(
    private val onOpen: (Entry) -> Unit,
    private val svc: ActLink,
) : () -> Unit {
    override fun invoke() {
        onOpen(Entry(svc.title, svc.domain, Icons.Filled.AccountBalance, svc.id))
    }
}
