package com.talsadex.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Spouse & partners, opened from the Journey tab's Life Requirements: Official, Shared Journeys, History;
 * and relationship-equity agreements, opened as a service of Access → Relationships & Family.
 */
@Config(qualifiers = "w411dp-h1600dp")
class RelationshipTest : AppTest() {
    private fun slot(user: String, no: Int) = runBlocking { CitizenStateApi.officialRelationship(user) }.slots.first { it.slotNo == no }
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000, check)

    /** A slot with its single period set up (the setup dialog's text fields never idle under Robolectric). */
    private fun setUpSlot(user: String, no: Int) = runBlocking { CitizenStateApi.saveRelationshipSetupAgreement(user, no, CitizenExactCommitment(moneyMonthly = 300.0)) }

    /** A slot matched and started, waiting for its agreement; gives the process id. */
    private fun startedSlot(user: String, no: Int): String = runBlocking {
        setUpSlot(user, no)
        CitizenStateApi.openRelationshipSlot(user, no)
        val process = slot(user, no).process!!
        CitizenStateApi.selectOfficialRelationship(user, process.id, process.candidates.first().id)
        CitizenStateApi.confirmRelationshipStart(user, process.id)
        process.id
    }

    private fun openSpouseAndPartners(tab: String? = null) {
        tap("Journey")
        waitFor("Spouse & partners")
        // The Journey tab's cards load one by one and can move the tile under a tap: tap until its detail replaces the tab.
        tapUntil("Spouse & partners") { !shows("Journey Timeline") }
        tab?.let { tap(it) }
    }

    @Test
    fun overviewOpenMatchingChooseAndConfirmTheStart() {
        signIn()
        setUpSlot("amara.okafor", 1)
        openSpouseAndPartners()
        waitFor("Open village-scoped matching")
        assertTrue(shows("LOCKED"))
        tap("Open village-scoped matching")
        waitFor("Lena Ortiz")
        // The three matches live in Amara's village.
        assertEquals(3, compose.onAllNodesWithText("in Harbor", substring = true).fetchSemanticsNodes().size)
        tap("Elegir")
        waitFor("Confirm Start")
        assertEquals("ASSIGNED", slot("amara.okafor", 1).state)
        tap("Confirm Start")
        until { slot("amara.okafor", 1).process?.status == "PENDING_AGREEMENT" }
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp") // the width at which an open dialog lets Compose go idle
    fun setUpASinglePeriodAgreementForASlot() {
        signIn("jonas.berg", "135790")
        openSpouseAndPartners()
        tap("Create single period and pick deterministic matches")
        field("Monthly payment").performTextReplacement("0")
        tap("Save Agreement")
        // The message is the list's last item, below the slot cards.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Monthly payment is required."))
        field("Monthly payment").performTextReplacement("275")
        tap("Save Agreement")
        until { StubServer.records("jonas.berg", "relationship_slot").any { it.getJSONObject("setupAgreement").optJSONObject("offer")?.optDouble("moneyMonthly") == 275.0 } }
    }

    @Test
    fun createAnAgreementAddAContributionAndAccept() {
        signIn("jonas.berg", "135790")
        startedSlot("jonas.berg", 1)
        openSpouseAndPartners("Shared Journeys")
        tap("Create agreement")
        waitFor("Prenuptial agreement")
        tap("Add contribution")
        tap("Save")
        // The message is the list's first item, put in above the card the list keeps in view.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(0)
        waitFor("Enter a payment amount greater than zero.")
        field("Amount in minor units").performTextReplacement("1500")
        tap("Save")
        waitFor("PHP 1,500.00 / month", substring = true)
        tap("Accept agreement")
        until { slot("jonas.berg", 1).process?.status == "ACTIVE" }
        assertEquals("Prenuptial agreement", slot("jonas.berg", 1).process?.agreement?.title)
    }

    /** Opens the slot's contract, then its Revise (the dialog's, drawn after the card's): the exact agreement editor. */
    private fun reviseContract(showing: String) {
        until { tap("Contract"); shows(showing, substring = true) || run { tap("Close"); false } }
        compose.onAllNodes(hasText("Revise") and hasClickAction()).onLast().performClick()
        reveal("Save Exact Agreement")
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp") // the contract is a dialog
    fun editTheExactAgreementSubmitItForReviewAndAccept() {
        signIn("preview", "000000")
        val id = startedSlot("preview", 1)
        val mine = CitizenExactCommitment(300.0, "PHP", listOf("Mon 18-21"), emptyList(), listOf("Dishes"), listOf("Sat 9-12"))
        runBlocking { CitizenStateApi.createRelationshipAgreement("preview", id, "PRENUP"); CitizenStateApi.updateOfficialAgreementExact(id, "preview", mine, mine.copy(moneyMonthly = 0.0)) }
        openSpouseAndPartners()
        reviseContract("Person B · Mon 18-21")
        // The partner's monthly money is not saved yet.
        press("Submit Agreement for Review")
        reveal("Save both exact agreements before completion.")
        put("Monthly money · PHP", "250")
        press("Save Exact Agreement")
        waitFor("Exact agreement saved.")
        assertEquals(250.0, slot("preview", 1).process!!.personBExact.moneyMonthly, 0.0)
        reviseContract("Person B · PHP 250.00 / month")
        press("Submit Agreement for Review")
        waitFor("Exact agreement submitted. Official review has started.")
        assertEquals("PENDING_REVIEW", slot("preview", 1).process?.agreement?.status)
        tap("Accept")
        until { slot("preview", 1).process?.status == "ACTIVE" }
        waitFor("ACTIVE")
    }

    @Test
    fun rankTheThreeMatchesAndChooseTheFirst() {
        signIn("preview", "000000")
        setUpSlot("preview", 2)
        val id = runBlocking { CitizenStateApi.openRelationshipSlot("preview", 2); slot("preview", 2).process!!.id }
        // No screen of the app ranks (rankOfficialRelationship has no caller): the ranking goes through its API,
        // and the slot then offers the matches in the citizen's order.
        runBlocking { CitizenStateApi.rankOfficialRelationship("preview", id, mapOf("CAND-1" to 3, "CAND-2" to 2, "CAND-3" to 1)) }
        openSpouseAndPartners()
        waitFor("Choose 1")
        tap("Elegir")
        waitFor("Mira Chen chosen")
        assertEquals("CAND-3", slot("preview", 2).process?.assignedCandidateId)
    }

    @Test
    fun requestApproveAndRevokeAnIntimacyException() {
        signIn()
        val id = startedSlot("amara.okafor", 2)
        runBlocking { CitizenStateApi.createRelationshipAgreement("amara.okafor", id, "COHABITATION") }
        openSpouseAndPartners("Shared Journeys")
        tap("Request intimacy exception")
        field("Person name").performTextReplacement("Ana")
        tap("Send for approval")
        waitFor("Pending: Ana")
        tap("Approve")
        until { slot("amara.okafor", 2).process?.agreement?.intimacyPolicy?.preapproved?.singleOrNull()?.label == "Ana" }
        tap("Remove")
        until { slot("amara.okafor", 2).process?.agreement?.intimacyPolicy?.preapproved?.isEmpty() == true }
    }

    @Test
    fun theSpouseAndPartnersTabsShowTheHistory() {
        signIn()
        openSpouseAndPartners()
        waitFor("Shared Journeys")
        tap("History")
        waitFor("Rafael Medina")
        waitFor("Rent share", substring = true)
        waitFor("Cohabitation agreement")
    }

    /** Each user holds one seeded agreement (AGR-R1) that failed review, so each test acts as its own user. */
    private fun openAgreementService(user: String, pin: String) {
        signIn(user, pin)
        tap("Access")
        tap("Relationships & Family")
        tap("Relationship agreement")
        waitFor("Divide instantly")
    }

    private fun agreement(user: String, id: String = "AGR-R1") = StubServer.records(user, "relationship_agreement").first { it.getString("agreement_id") == id }

    @Test
    fun registerAnAgreementAndDivideOneThatFailedReview() {
        openAgreementService("jonas.berg", "135790")
        val terms = "Shared rent and care ${System.nanoTime() % 100000}"
        field("Meaningful commitment / path to equivalent asset or capital").performTextReplacement(terms)
        tap("Require manager approval and register")
        until { StubServer.records("jonas.berg", "relationship_agreement").any { it.optString("terms_summary") == terms && it.getString("status") == "PENDING_REVIEW" } }
        waitFor("PENDING REVIEW")
        // The "agreement:<id>" snackbar lies over the card's buttons until it goes.
        until { !shows("agreement:", substring = true) }
        tap("Divide instantly")
        until { agreement("jonas.berg").getString("status") == "DIVIDED" }
        waitFor("DIVIDED")
    }

    @Test
    fun renewARevisedAgreement() {
        openAgreementService("amara.okafor", "246810")
        field("Dispute hash / revised agreement hash").performTextReplacement("rev-hash-7")
        tap("Renew revised")
        until { agreement("amara.okafor").getString("status") == "RENEWED" }
        waitFor("RENEWED")
    }

    @Test
    fun endAnAgreementThatFailedReview() {
        openAgreementService("preview", "000000")
        tap("Archive/end")
        until { agreement("preview").getString("status") == "ENDED" }
        waitFor("ENDED")
    }
}
