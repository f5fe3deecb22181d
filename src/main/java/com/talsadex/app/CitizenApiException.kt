/*
 * Unchecked exception carrying an error message and a numeric status code.
 */
package com.talsadex.app

class CitizenApiException(message: String, val statusCode: Int) : RuntimeException(message)
