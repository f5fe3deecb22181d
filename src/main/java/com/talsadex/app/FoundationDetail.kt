package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/**
 * A life foundation opened by its title. Code & charity and Spouse & partners have their own
 * screens; every other foundation shows its allocation and linked milestones.
 */
@Composable
fun FoundationDetail(title: String, onAction: (String) -> Unit, onOpen: (Entry) -> Unit) {
    if (title == "Code & charity") return CodeCharityJourneyScreen(onAction)
    val data by rememberJourneyData(rememberBiodataValue("username", ""))
    val loaded = data ?: return LinearProgressIndicator(Modifier.fillMaxWidth())
    // The journey names each foundation; an unknown title gets an empty id and no allocation card.
    val foundationId = loaded.foundations.firstOrNull { it.name == title }?.id.orEmpty()
    if (title == "Spouse & partners") SpousePartnersJourneyScreen(foundationId, onOpen, onAction)
    else JourneyFoundationDetailScreen(foundationId, onOpen)
}
