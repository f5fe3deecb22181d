/*
 * Zero-argument click handler that forwards each call to the stored callback.
 */
package com.talsadex.app

/** Invokes the open-agreements callback. */
internal class OpenAgreementsClick(
    private val onOpenAgreements: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenAgreements()
    }
}
