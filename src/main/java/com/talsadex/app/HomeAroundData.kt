/*
 * Holds one Around load: nearby people, feed items and category counts.
 */
package com.talsadex.app

data class HomeAroundData(val people: List<HomeAroundPerson>, val aroundItems: List<HomeAroundItem>, val summary: Map<String, Int>)
