package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The Journey tab: milestones, life requirements, life phases, credentials and flourishing. */
@Composable
fun JourneyScreen(onDetail: (Entry) -> Unit, toast: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        LiveJourneyMilestones(onDetail, toast)
        LiveJourneyFoundations(onDetail)
        LifePhasesPlannerScreen(toast, onDetail)
        JourneyCredentialCards(onDetail)
        FlourishingJourneyEntry(onDetail)
    }
}
