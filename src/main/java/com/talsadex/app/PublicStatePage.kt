/*
 * Groups a list of public state items under one section and release label.
 */
package com.talsadex.app

data class PublicStatePage(val section: String, val release: String, val items: List<PublicStateItem>)
