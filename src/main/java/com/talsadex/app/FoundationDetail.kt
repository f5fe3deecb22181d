package com.talsadex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/**
 * A life foundation opened by its title. Code & charity and Spouse & partners have their own
 * screens; every other foundation shows its allocation and linked milestones. Those two hold tabs
 * over scrolling content, so they take the height of the detail list they are drawn in.
 */
@Composable
fun LazyItemScope.FoundationDetail(title: String, onAction: (String) -> Unit, onOpen: (Entry) -> Unit) {
    if (title == "Code & charity") return Box(Modifier.fillParentMaxHeight()) { CodeCharityJourneyScreen(onAction) }
    val data by rememberJourneyData(rememberBiodataValue("username", ""))
    val loaded = data ?: return LinearProgressIndicator(Modifier.fillMaxWidth())
    // The journey names each foundation; an unknown title gets an empty id and no allocation card.
    val foundationId = loaded.foundations.firstOrNull { it.name == title }?.id.orEmpty()
    if (title == "Spouse & partners") Box(Modifier.fillParentMaxHeight()) { SpousePartnersJourneyScreen(foundationId, onOpen, onAction) }
    else JourneyFoundationDetailScreen(foundationId, onOpen)
    // The income foundation also holds the declared sources of income and the employment records.
    if (title == "Source of income") CitizenEmploymentScreen(onAction)
}
