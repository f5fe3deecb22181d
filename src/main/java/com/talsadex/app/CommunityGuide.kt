/*
 * Holds one shared route guide as parsed by CommunityDirectionsApi.list.
 */
package com.talsadex.app

data class CommunityGuide(
    val id: String, val start: String, val end: String, val mode: String,
    val steps: List<String>, val status: String, val author: String, val note: String
)
