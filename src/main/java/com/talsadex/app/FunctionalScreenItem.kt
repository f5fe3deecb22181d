/*
 * Renders one item of a lazy list by choosing the screen that matches an Entry. The choice is one
 * if/else chain tested in order, so the first match wins: a non-null serviceId first, then
 * serviceDomain values, then governmentArea, then titles, foundationId and milestoneId, with a
 * text-entry fallback at the end. The chosen screen sits inside a full-width outer column and an
 * inner padded column. Screens that scroll on their own are wrapped in a Box sized with
 * fillParentMaxHeight, which gives them a bounded height inside the parent lazy list. onAction and
 * onOpen are passed down unchanged, and textState is read and written only by the fallback branch.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * entry supplies every field the chain tests. Child screens report string actions through onAction
 * and hand another Entry to onOpen. textState is owned by the caller, so the fallback's text
 * survives recomposition of this item.
 */
@Composable
internal fun LazyItemScope.FunctionalScreenItem(entry: Entry, onAction: (String) -> Unit, onOpen: (Entry) -> Unit, textState: MutableState<String>) {
    // Profile screens are drawn without the usual content padding.
    val isNativeWideLayout = entry.serviceDomain == "profile" || entry.serviceDomain == "profile-location"
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = if (isNativeWideLayout) 0.dp else 20.dp, vertical = if (isNativeWideLayout) 0.dp else 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Copying the property into a local val lets the compiler smart-cast it to non-null
            // inside the branch.
            val serviceId = entry.serviceId
            // A service id outranks all other fields, so an entry with both a serviceId and the
            // domain "profile" still shows the service screen.
            if (serviceId != null) {
                // Securities services file through their own intake form, a scrolling list of its own.
                if (serviceId.startsWith("SVC-SEC-")) Box(Modifier.fillParentMaxHeight()) { CitizenSecuritiesIntakeScreen(serviceId, onAction) }
                else CitizenServiceDetail(entry, onAction)
            } else if (entry.serviceDomain == "profile") {
                // A null or blank username, or one equal to the session's current user, shows the
                // user's own editable profile. Any other username shows that person's public
                // profile.
                if (entry.profileUsername.isNullOrBlank() || entry.profileUsername == CitizenAccountSession.currentUsername()) {
                    ProfileContent(onOpen)
                } else {
                    SocialPublicProfileScreen(entry.profileUsername, onOpen, onAction)
                }
            } else if (entry.serviceDomain == "business-page" && !entry.businessId.isNullOrBlank()) {
                Box(Modifier.fillParentMaxHeight()) { BusinessPublicPageScreen(entry.businessId) }
            } else if (entry.serviceDomain == "Education") {
                // The title branches "Education", "University" and "School" further down open this
                // same screen.
                Box(Modifier.fillParentMaxHeight()) { CitizenEducationScreen(open = onOpen, onAction = onAction) }
            } else if (entry.serviceDomain == "Consumption") {
                Box(Modifier.fillParentMaxHeight()) { CitizenFoodWaterScreen(onAction) }
            } else if (entry.serviceDomain == "Personal Essentials") {
                Box(Modifier.fillParentMaxHeight()) { CitizenPersonalEssentialsScreen(onAction) }
            } else if (entry.serviceDomain == "Social Affairs") {
                Box(Modifier.fillParentMaxHeight()) { CitizenSocialScreen(onAction) }
            } else if (entry.serviceDomain == "Environment") {
                Box(Modifier.fillParentMaxHeight()) { CitizenEnvironmentScreen(open = onOpen, onAction = onAction) }
            } else if (entry.serviceDomain == "waste-services") {
                // Waste and Communications are drawn at their natural height without the
                // height-bounding Box.
                CitizenWasteScreen()
            } else if (entry.serviceDomain == "weather-services" || entry.serviceDomain == "Weather") {
                Box(Modifier.fillParentMaxHeight()) { CitizenWeatherScreen() }
            } else if (entry.serviceDomain == "Development") {
                Box(Modifier.fillParentMaxHeight()) { CitizenDevelopmentScreen(onAction) }
            } else if (entry.serviceDomain == "Entertainment") {
                Box(Modifier.fillParentMaxHeight()) { CitizenEntertainmentScreen(onAction) }
            } else if (entry.serviceDomain == "Communications") {
                CitizenCommunicationsScreen()
            } else if (entry.serviceDomain == "Procurement") {
                Box(Modifier.fillParentMaxHeight()) { CitizenProcurementScreen() }
            } else if (entry.serviceDomain != null) {
                // Every remaining non-null domain ends here, so all the branches below run only
                // when both serviceId and serviceDomain are null.
                CitizenDomainServices(entry.serviceDomain) { onOpen(it) }
            } else if (entry.governmentArea == "Justice & Safety") {
                // This is the same content that the "Justice & Safety" title opens lower down.
                CitizenJusticeContent()
            } else if (entry.governmentArea != null) {
                // An entry without a governmentSurface is shown with the surface "ACCESS".
                CitizenFunctionAreaDetail(areaId = entry.governmentArea, surface = entry.governmentSurface ?: "ACCESS")
            } else if (entry.title == "Show ID") {
                // The wallet is a lazy list of its own, so it gets the screen's height.
                Box(Modifier.fillParentMaxHeight()) { CountryIdsScreen() }
            } else if (entry.title == "My Cases") {
                CitizenCasesContent()
            } else if (entry.title == "Nature") {
                CitizenCallingContent()
            } else if (entry.title == "Constitution & Acts") {
                CitizenLawContent()
            } else if (entry.title == "Public State") {
                PublicStateContent()
            } else if (entry.title == "Country Status") {
                Box(Modifier.fillParentMaxHeight()) { CountryStatusScreen() }
            } else if (entry.title == "State Credit") {
                CitizenPublicCreditScreen(onAction = onAction)
            } else if (entry.title == "Reparations") {
                androidx.compose.foundation.layout.Box(Modifier.fillParentMaxHeight()) { CitizenReparationsScreen() }
            } else if (entry.title == "Business") {
                Box(Modifier.fillParentMaxHeight()) { CitizenBusinessScreen(onAction) }
            } else if (entry.title in setOf("Education", "University", "School")) {
                Box(Modifier.fillParentMaxHeight()) { CitizenEducationScreen(open = onOpen, onAction = onAction) }
            } else if (entry.title == "Health") {
                CitizenHealthScreen(onAction = onAction)
            } else if (entry.title == "Property") {
                CitizenDomainServices("Property") { onOpen(it) }
            } else if (entry.title == "Disputes") {
                androidx.compose.foundation.layout.Box(Modifier.fillParentMaxHeight()) { AnonymousDisputeScreen(onAction) }
            } else if (entry.title == "Pets") {
                Box(Modifier.fillParentMaxHeight()) { CitizenPetsScreen(open = onOpen, onAction = onAction) }
            } else if (entry.title == "Health Insurance") {
                CitizenHealthInsuranceScreen(onAction = onAction)
            } else if (entry.title == "Justice & Safety") {
                CitizenJusticeContent()
            } else if (entry.title == "Legislation") {
                Box(Modifier.fillParentMaxHeight()) { LegislationCitizenFront(onAction) }
            } else if (entry.title == "Crowdsource") {
                CrowdsourceScreen(onAction)
            } else if (entry.title == "Integrity Reports") {
                androidx.compose.foundation.layout.Box(Modifier.fillParentMaxHeight()) { CitizenIntegrityScreen(onAction) }
            } else if (entry.title in setOf("Petitions", "Proposals", "Selections", "Public Decisions", "Jury Service", "National Service", "Census Duty", "Witness Duty", "Emergency Duty")) {
                // The title is passed through so the shared participation screen knows which of
                // these lists it shows.
                ParticipationContent(entry.title, onAction)
            } else if (entry.title == "Digital Presence") {
                DigitalPresenceScreen(onAction)
            } else if (entry.title == "Verification") {
                VerificationSettingsContent()
            } else if (entry.title == "Account visibility") {
                AccountVisibilitySettingsScreen(onAction)
            } else if (entry.title == "Connected Devices") {
                ConnectedDevicesContent()
            } else if (entry.title == "Website Protection") {
                WebsiteProtectionContent()
            } else if (entry.title == "Live Location") {
                ProfileLiveLocationSettingsScreen(onAction)
            } else if (entry.title in setOf("Life Responsibilities", "Life Requirements", "Life Foundations")) {
                // All three journey titles share one foundations screen, which navigates through
                // onOpen.
                JourneyFoundationsScreen(onOpen)
            } else if (entry.title == "Children, grandchildren & pets") {
                Box(Modifier.fillParentMaxHeight()) { FamilyDependantsScreen(onOpen, onAction) }
            } else if (entry.title == "Residence") {
                Box(Modifier.fillParentMaxHeight()) { CitizenPropertyScreen(onOpen, onAction) }
            } else if (entry.foundationId != null) {
                FoundationDetail(entry.title, onAction, onOpen)
            } else if (entry.title == "Feed") {
                Box(Modifier.fillParentMaxHeight()) { FeedContent(onAction, onOpen) }
            } else if (entry.milestoneId != null) {
                // A null milestoneInstanceId is replaced with an empty string, so the callee
                // always receives a non-null String.
                JourneyMilestoneDetailScreen(entry.milestoneId, entry.milestoneInstanceId ?: "", onAction)
            } else if (entry.title == "Goals") {
                // Goals reuse the generic persistent form, given a key, a button label and a
                // prompt.
                PersistentFormContent("goals", "Add goal", "What do you want to achieve?", onAction)
            } else if (entry.title in setOf("Milestones", "Milestone Library")) {
                // entry.serviceId is always null here, because any non-null id was handled by the
                // first branch.
                JourneyMilestoneLibraryScreen(onAction, entry.serviceId) { onOpen(it) }
            } else if (entry.title in setOf("Current Journey", "University", "Saving money", "Independence plan", "First job", "Move out", "First vehicle", "Home")) {
                JourneyItemDetail(entry, onAction)
            } else if (entry.title == "Journey Timeline") {
                JourneyTimelineDetail()
            } else if (entry.title in setOf("Food & water", "Residence", "Vehicle", "Loans & payments", "Fitness & clothing", "Attorney-in-fact", "Fraternal siblings", "Spouse & partners", "Children, grandchildren & pets", "Parents & siblings", "Friends & colleagues", "Travel & vacation", "Hobby & interest", "Savings & pension", "Code & charity", "Source of income")) {
                // Titles in this set that were already matched above never reach this call.
                // "Children, grandchildren & pets" and "Residence" are two of them.
                FoundationDetail(entry.title, onAction, onOpen)
            } else if (entry.title in setOf("Lost", "Found", "Matches", "My Items")) {
                // The title selects which of the four lost-and-found views the shared screen
                // shows.
                LostFoundScreen(entry.title, onAction)
            } else if (entry.title == "Account" || entry.title == "Biodata") {
                // "Account" and "Biodata" open the same editor.
                BiodataEditor(onAction)
            } else {
                // Unmatched entries get generic content. It receives the current text and a setter
                // that writes back into the caller's textState, so typed input is kept outside
                // this composable.
                DefaultActionContent(entry, textState.value, { nextValue -> textState.value = nextValue }, onAction)
            }
        }

    }
}
