/*
 * Composes a feed post in two steps, a priced review and then publishing. FeedComposerCard keeps
 * the whole draft in remembered state. Every edit that is sent for the quote clears the held
 * quote, so the button goes back to reviewing. A press launches SocialFeedComposerPostAction with
 * the held quote only when it can publish, otherwise with null. The two functions above it wrap
 * SocialApi: the review sends the trimmed draft to quote, and publishing sends the draft with
 * location and photo to create, using the quote's post type. Location and photo are not part of
 * the quote request, so editing them keeps the quote.
 */
package com.talsadex.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Asks the social gateway what publishing the draft costs and what it still needs. */
internal fun SocialFeedComposerReviewQuote(
    text: MutableState<String>,
    postType: MutableState<String>,
    sourceLabel: MutableState<String>,
    eventEpoch: MutableState<Long?>,
    allegationSubject: MutableState<String>,
    allegedAct: MutableState<String>,
    authorAttested: MutableState<Boolean>,
): PostQuote = SocialApi.quote(
    text.value.trim(), postType.value, sourceLabel.value.trim(), eventEpoch.value,
    allegationSubject.value.trim(), allegedAct.value.trim(), authorAttested.value,
)

/** Publishes the draft as the type the quote settled on, paying the quoted price; [quote] is set when called. */
internal fun SocialFeedComposerPublishQuote(
    context: Context,
    quote: PostQuote?,
    text: MutableState<String>,
    location: MutableState<String>,
    image: MutableState<Uri?>,
    eventEpoch: MutableState<Long?>,
    sourceLabel: MutableState<String>,
    allegationSubject: MutableState<String>,
    allegedAct: MutableState<String>,
    authorAttested: MutableState<Boolean>,
): FeedPost = SocialApi.create(
    context, text.value.trim(), location.value.trim(), image.value, eventEpoch.value, requireNotNull(quote).postType,
    sourceLabel.value.trim(), allegationSubject.value.trim(), allegedAct.value.trim(), authorAttested.value,
)

/**
 * The post composer: collapsed to a prompt, or the draft with its metadata. The first press reviews
 * the draft for a quote; once the quote allows publishing, the next press pays and publishes.
 */
@Composable
fun FeedComposerCard(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onPostCreated: (FeedPost) -> Unit,
    onAction: (String) -> Unit,
    onOpenProfile: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    // These are the draft's starting values. postType is the type asked for in the review, but
    // publishing uses the type the quote returns, which can differ.
    val postType = remember { mutableStateOf("Update") }
    val realityStatus = remember { mutableStateOf("Real") }
    // claimType decides whether the allegation fields are shown, and leaving "Allegation" empties
    // them.
    val claimType = remember { mutableStateOf("Experience") }
    val sourceLabel = remember { mutableStateOf("") }
    val eventEpoch = remember { mutableStateOf<Long?>(null) }
    val allegationSubject = remember { mutableStateOf("") }
    val allegedAct = remember { mutableStateOf("") }
    val authorAttested = remember { mutableStateOf(false) }
    val location = remember { mutableStateOf("") }
    val locationOpen = remember { mutableStateOf(false) }
    val image = remember { mutableStateOf<Uri?>(null) }
    // With no quote held, the next press reviews the draft. Any edit to the text or the metadata
    // drops the quote.
    val quote = remember { mutableStateOf<PostQuote?>(null) }
    val quoteError = remember { mutableStateOf<String?>(null) }
    val posting = remember { mutableStateOf(false) }
    // A cancelled pick returns null and keeps the photo chosen before.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) image.value = uri }

    Surface(Modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(14.dp), color = Color.White) {
        // When collapsed, the avatar opens the user's own profile and the prompt expands the card.
        // The draft is remembered above this branch, so collapsing keeps it.
        if (!expanded) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.clickable { onOpenProfile(CitizenAccountSession.currentUsername(), CitizenAccountSession.displayName) }) {
                    Avatar(aroundInitials(CitizenAccountSession.displayName), 36.dp)
                }
                Spacer(Modifier.width(10.dp))
                Text("Share something with your city…", Modifier.weight(1f).clickable { onExpandedChange(true) }, color = Color(0xFF667085))
            }
            // This leaves only the Surface's content lambda, not FeedComposerCard.
            return@Surface
        }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Changing the text clears the quote, so the price is worked out again for the new
            // text.
            OutlinedTextField(text.value, { text.value = it; quote.value = null }, Modifier.fillMaxWidth(), placeholder = { Text("What's happening?") }, minLines = 3)
            PostMetadataControls(
                postType.value, { postType.value = it; quote.value = null },
                realityStatus.value, { realityStatus.value = it; quote.value = null },
                claimType.value, {
                    // Moving away from "Allegation" empties the subject and act as well, so fields
                    // that are no longer shown are not sent.
                    claimType.value = it
                    quote.value = null
                    if (it != "Allegation") { allegationSubject.value = ""; allegedAct.value = "" }
                },
                sourceLabel.value, { sourceLabel.value = it; quote.value = null },
                eventEpoch.value, { eventEpoch.value = it; quote.value = null },
            )
            // An allegation names who is alleged to have done what.
            if (claimType.value == "Allegation") {
                OutlinedTextField(allegationSubject.value, { allegationSubject.value = it; quote.value = null }, Modifier.fillMaxWidth(), label = { Text("Who is it about?") }, singleLine = true)
                OutlinedTextField(allegedAct.value, { allegedAct.value = it; quote.value = null }, Modifier.fillMaxWidth(), label = { Text("What is alleged?") })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(authorAttested.value, { authorAttested.value = it; quote.value = null })
                Text("I attest this is true to my knowledge", fontSize = 12.sp)
            }
            // Location edits keep the quote, since the quote request does not include the
            // location.
            if (locationOpen.value) OutlinedTextField(location.value, { location.value = it }, Modifier.fillMaxWidth(), label = { Text("Location") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Hiding the location field keeps what was typed, and publishing still trims and
                // sends it.
                TextButton({ locationOpen.value = !locationOpen.value }) { Text(if (locationOpen.value) "No location" else "Add location") }
                TextButton({ picker.launch("image/*") }) { Text(if (image.value == null) "Add photo" else "Change photo") }
                // Close only collapses the card; the draft, quote and photo stay.
                TextButton({ onExpandedChange(false) }) { Text("Close") }
            }
            // The quote line gives the tier, the price and the available balance. Each requirement
            // is green when the requirements are met and amber otherwise, and a positive shortfall
            // is shown in the error colour.
            quote.value?.let { q ->
                Text("${q.tier} · ${money(q.amount, q.currency)} · balance ${money(q.balanceAvailable, q.currency)}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // A suggested type is shown only when it differs from the type the quote is for.
                if (q.suggestedType.isNotBlank() && q.suggestedType != q.postType) Text("Suggested type · ${q.suggestedType}", fontSize = 12.sp)
                q.requirements.forEach { Text("• $it", fontSize = 12.sp, color = if (q.requirementsMet) Color(0xFF087443) else Color(0xFFB54708)) }
                if (q.shortfall > 0) Text("Short by ${money(q.shortfall, q.currency)}", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
            }
            quoteError.value?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
            // A quote that cannot publish is reviewed again on the next press.
            val current = quote.value?.takeIf { it.canPublish }
            // posting is set before launch, so the button is disabled at once; the action receives
            // posting along with the other states. The button needs non-blank text and no post in
            // progress.
            Button(
                onClick = {
                    posting.value = true
                    scope.launch {
                        // current is null unless the held quote can publish. The quote and
                        // quoteError states go along with the draft so the action can update them.
                        SocialFeedComposerPostAction(
                            current, text, postType, sourceLabel, eventEpoch, allegationSubject, allegedAct,
                            authorAttested, quote, quoteError, context, location, image, onPostCreated, onExpandedChange, locationOpen,
                            onAction, posting,
                        )()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = text.value.isNotBlank() && !posting.value,
            ) { SocialFeedComposerButtonLabel(current, posting)(this) }
        }
    }
}
