/*
 * Pairs a pending QR string with its id, amount and recorded value.
 */
package com.talsadex.app

data class QrPending(val id: String, val qr: String, val amount: Long, val recorded: Long)
