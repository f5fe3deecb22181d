package com.talsadex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AccessDashboardTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun catalogueReplaysTheOfflineQueueFirstAndFallsBackToItsCache() {
        signInAs("amara.okafor", "246810")
        val caseId = CitizenOfflineQueue.newCaseId()
        CitizenOfflineQueue.enqueue(CitizenOfflineOperation(CitizenOfflineQueue.newOperationId(), "amara.okafor", "citizen_cases", caseId,
            JSONObject().put("service_id", "ID-CARD").put("origin_channel", "DISCONNECTED").put("case_id", caseId), System.currentTimeMillis()))
        var generation by mutableIntStateOf(0)
        compose.setContent { key(generation) { AccessDashboardScreen {} } }
        compose.waitText("Government areas")
        assertEquals(0, CitizenOfflineQueue.count("amara.okafor"))
        assertEquals("DISCONNECTED", StubServer.records("amara.okafor", "case").single { it.optString("case_id") == caseId }.optString("origin_channel"))
        assertNotNull(CitizenOfflineQueue.cacheGet("citizen_bootstrap"))

        StubServer.offline = true
        generation++
        compose.waitText("Government areas")
        StubServer.offline = false
    }

    @Test
    fun searchAreasDomainsQuickActionsAndEmergencyOpenTheirEntries() {
        signInAs("amara.okafor", "246810")
        val opened = mutableListOf<Entry>()
        compose.setContent { AccessDashboardScreen { opened += it } }
        compose.waitText("Government areas")
        compose.onNodeWithText("Search services or institutions").performTextInput("zzz")
        compose.waitText("No matching service or institution found.")
        // The query is trimmed and lowercased.
        compose.onNodeWithText("zzz").performTextReplacement("  TRANSIT ")
        compose.onNodeWithText("Mobility & Transport · TRANSIT-PASS").performClick()
        compose.onAllNodesWithText("Health")[0].performClick()
        compose.onNodeWithText("Property").performClick()
        compose.onNodeWithText("View Cases").performClick()
        compose.onNodeWithText("QR").performClick()
        compose.onNodeWithText("EMERGENCY").performClick()
        compose.onNodeWithText("POLICE").performClick()
        assertEquals("TRANSIT-PASS", opened[0].serviceId)
        assertEquals(listOf("Health", "health"), listOf(opened[1].governmentArea, opened[1].governmentSurface))
        // "Housing" services count under the canonical "Property".
        assertEquals(listOf("Property", "1 registered services"), listOf(opened[2].serviceDomain, opened[2].subtitle))
        assertEquals(listOf("My Cases", "Scan"), listOf(opened[3].title, opened[4].title))
        assertEquals("emergency-police", opened[5].serviceDomain)
    }
}
