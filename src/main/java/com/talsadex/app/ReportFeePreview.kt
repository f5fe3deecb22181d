/*
 * Immutable fee summary whose currency may be null, with separate payment-required and fee-active
 * flags.
 */
package com.talsadex.app

data class ReportFeePreview(
    val amount: Double,
    val currency: String?,
    val paymentRequired: Boolean,
    val feeActive: Boolean
)
