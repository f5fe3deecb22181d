/*
 * Record pairing a raw QR string with its recipient, subject and amount.
 */
package com.talsadex.app

internal data class VerifiedQr(
  val raw: String,
  val recipient: String,
  val subject: String,
  val amount: Long,
)
