/*
 * Holds a wallet document's identity, issuer and verification state; equality and hashing compare
 * all nine strings.
 */
package com.talsadex.app

public data class CitizenWalletId(
    val walletId: String,
    val documentTypeId: String,
    val countryCode: String,
    val countryName: String,
    val title: String,
    val subtitle: String,
    val documentClass: String,
    val issuer: String,
    val verificationState: String
)
