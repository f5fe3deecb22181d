/*
 * File-private record pairing a raw QR string with its recipient, subject and amount.
 */
package com.talsadex.app

private data class VerifiedQr(
  val raw: String,
  val recipient: String,
  val subject: String,
  val amount: Long,
)
