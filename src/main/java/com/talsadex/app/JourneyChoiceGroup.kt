/*
 * A keyed group of options with a required flag and an optional selected value.
 */
package com.talsadex.app

data class JourneyChoiceGroup(
    val key: String,
    val label: String,
    val required: Boolean,
    val selected: String?,
    val options: List<JourneyChoiceOption>,
)
