/*
 * Stacks the Journey tab's sections in one vertically scrolling column: live milestones, a fixed
 * set of navigation rows, then foundations, life phases, credentials and flourishing. Every
 * section receives onDetail, so a tap anywhere hands an entry up to the caller. Only milestones
 * and life phases also get toast.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The Journey tab: milestones, life requirements, life phases, credentials and flourishing. */
@Composable
fun JourneyScreen(onDetail: (Entry) -> Unit, toast: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        LiveJourneyMilestones(onDetail, toast)
        // The journey lists FunctionalScreenItem opens by title.
        DashboardSection("YOUR JOURNEY") {
            // Row titles are the keys the detail screens match. "Current Journey" is the exact
            // title JourneyItemDetail checks for the priority milestone, so renaming it breaks
            // that lookup.
            DashboardNavRow(CivicNav("Current Journey", "Your priority milestone", Icons.Default.Star), onDetail)
            DashboardNavRow(CivicNav("Milestones", "Search the library and add milestones", Icons.Default.Flag), onDetail)
            DashboardNavRow(CivicNav("Journey Timeline", "Your milestones in life order", Icons.Default.Timeline), onDetail)
            DashboardNavRow(CivicNav("Goals", "What you want to achieve", Icons.Default.TrackChanges), onDetail)
        }
        LiveJourneyFoundations(onDetail)
        LifePhasesPlannerScreen(toast, onDetail)
        JourneyCredentialCards(onDetail)
        FlourishingJourneyEntry(onDetail)
    }
}
