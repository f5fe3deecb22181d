/*
 * Renders the public view of a business from a JSON profile and a separate list of community
 * feedback objects. Every field is read with a default, so missing keys still produce text. The
 * screen is one scrolling column: a header with a back button, an identity card, count pills, a
 * verify button, then three sections that each show either their rows or an empty-state message.
 * Two dialogs sit on top of the list, each driven by remembered state; submitting one passes the
 * entered values to a caller-supplied callback and closes it. All results leave only through
 * onBack, onSubmitFeedback, onVerifyTransaction, onInteraction and onReviewQuery.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * onSubmitFeedback receives a transaction id, a rating from 1 to 5 and the feedback text.
 * onVerifyTransaction receives the trimmed transaction id and receipt code. onInteraction receives
 * "#follow_business", or a comment's rating with its text and "#edit" or "#delete" (as
 * CitizenBusinessScreen reads them); onReviewQuery the reviews' filter and sort. Dialog state lives in
 * remember, so it is lost if this composable leaves composition.
 */
@Composable
internal fun BusinessPublicProfileScreen(
    profile: JSONObject,
    feedback: List<JSONObject>,
    onBack: () -> Unit,
    onSubmitFeedback: (String, Int, String) -> Unit,
    onVerifyTransaction: (String, String) -> Unit,
    onInteraction: (String, Int, String) -> Unit,
    onReviewQuery: (String, String) -> Unit,
) {
    // Absent "business" or "reputation" objects fall back to empty ones, so every later optString
    // shows its default instead of failing.
    val business = profile.optJSONObject("business") ?: JSONObject()
    val reputation = profile.optJSONObject("reputation") ?: JSONObject()
    // These lists are rebuilt on every recomposition and feed both the count pills and the section
    // bodies, so each pill's number always matches the rows shown below it.
    val permitRows = businessJsonRows(profile.optJSONArray("permits"))
    val locationRows = businessJsonRows(profile.optJSONArray("locations"))
    val verifiedRows = businessJsonRows(profile.optJSONArray("verifiedTransactionFeedback"))
    // Holds the transaction JSON for the rating dialog; null means the dialog is hidden.
    var ratingOpen by remember { mutableStateOf<JSONObject?>(null) }
    // Starts at 5. Submit and cancel clear only ratingOpen, so rating and feedbackText keep their
    // last values until the screen is recreated.
    var rating by remember { mutableIntStateOf(5) }
    var feedbackText by remember { mutableStateOf("") }
    // Verify dialog visibility and its two fields are kept separately, so cancelling keeps what
    // the user typed while a submit clears both fields.
    var verifyOpen by remember { mutableStateOf(false) }
    var verifyTransactionId by remember { mutableStateOf("") }
    var verifyReceiptCode by remember { mutableStateOf("") }
    // The citizen keeps one comment a business ("my_comment"); the dialog writes it or edits it.
    val myComment = profile.optJSONObject("my_comment")
    var commentOpen by remember { mutableStateOf(false) }
    var commentRating by remember { mutableIntStateOf(5) }
    var commentText by remember { mutableStateOf("") }
    val reviewRows = businessJsonRows(profile.optJSONObject("reviews")?.optJSONArray("items"))
    var reviewFilter by remember { mutableStateOf("ALL") }
    var reviewSort by remember { mutableStateOf("NEWEST") }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        "Back",
                        tint = TalsadexPrimary,
                    )
                }
                Text(
                    "Public business profile",
                    color = TalsadexText,
                    fontWeight = FontWeight.Black,
                    fontSize = 20.sp,
                )
            }
        }
        item {
            TalsadexCard {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        business.optString("name", "TALSADEX Business"),
                        color = TalsadexText,
                        fontWeight = FontWeight.Black,
                        fontSize = 18.sp,
                    )
                    // Score is read as a string, so a numeric value such as 87.5 appears as
                    // "87.5/100"; a missing score shows the default 100.00.
                    Text(
                        "Reputation: ${reputation.optString("status", "Good Standing")} · ${reputation.optString("score", "100.00")}/100",
                        color = TalsadexMuted,
                        fontSize = 10.sp,
                    )
                    Text(
                        businessAddress(business.optJSONObject("address")).ifBlank { "Address information has not been added." },
                        color = TalsadexText,
                        fontSize = 12.sp,
                    )
                    // A missing listed_publicly key counts as true and shows the public label.
                    Text(
                        if (business.optBoolean("listed_publicly", true)) "Listed publicly by owner" else "Private business profile",
                        color = TalsadexMuted,
                        fontSize = 9.sp,
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) on each pill splits the row into four equal widths whatever the
                // length of the counts.
                SummaryPill("Permits", permitRows.size.toString(), Modifier.weight(1f))
                SummaryPill("Locations", locationRows.size.toString(), Modifier.weight(1f))
                SummaryPill("Verified", verifiedRows.size.toString(), Modifier.weight(1f))
                SummaryPill("Reviews", feedback.size.toString(), Modifier.weight(1f))
            }
        }
        item {
            Button(onClick = { verifyOpen = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Verify Transaction", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ onInteraction("#follow_business", 0, "") }, Modifier.weight(1f)) { Text(if (business.optBoolean("following")) "Following" else "Follow", maxLines = 1) }
                Button({ commentRating = myComment?.optInt("rating", 5) ?: 5; commentText = myComment?.optString("comment").orEmpty(); commentOpen = true }, Modifier.weight(1f)) { Text(if (myComment == null) "Comment" else "Edit comment", maxLines = 1) }
            }
        }
        if (myComment != null) item { TextButton({ onInteraction("#comment", 0, "#delete") }) { Text("Delete comment") } }
        item { SectionTitle("Officially placed locations") }
        // Each section emits either a single empty-state item or one item per row, never both.
        if (locationRows.isEmpty()) {
            item { EmptyState("No public locations are listed.") }
        } else {
            items(locationRows) { LocationRow(it) }
        }
        item { SectionTitle("Verified transaction feedback") }
        if (verifiedRows.isEmpty()) {
            item { EmptyState("No completed transaction feedback has been published yet.") }
        } else {
            // A row missing its rating shows "5/5", and blank feedback shows "No comment."
            items(verifiedRows) { item ->
                TalsadexCard {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("${item.optString("rating", "5")}/5 ★", color = TalsadexPrimary, fontWeight = FontWeight.Black, fontSize = 11.sp)
                        Text(item.optString("feedback").ifBlank { "No comment." }, color = TalsadexText, fontSize = 11.sp)
                        Text("Verified transaction · ${businessDateTime(item.optString("created_at"))}", color = TalsadexMuted, fontSize = 9.sp)
                    }
                }
            }
        }
        item { SectionTitle("Community ratings") }
        if (feedback.isEmpty()) {
            item { EmptyState("No community ratings have been submitted yet.") }
        } else {
            // Tapping one of the citizen's verified transactions opens the rating dialog for it.
            items(feedback) { item ->
                TalsadexCard(Modifier.clickable { ratingOpen = item }) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("${item.optString("rating", "5")}/5 ★", color = TalsadexPrimary, fontWeight = FontWeight.Black, fontSize = 11.sp)
                        // Only the exact value "pending" adds the moderation tag; any other
                        // status, including a missing one, shows nothing extra.
                        if (item.optString("moderation_status") == "pending") Text("Under moderation", color = TalsadexGold, fontSize = 8.sp)
                        Text(item.optString("feedback").ifBlank { "No comment." }, color = TalsadexText, fontSize = 11.sp)
                        // optString returns an empty string for a missing access_role, so the line
                        // then begins with the separator.
                        Text("${item.optString("access_role")} · ${businessDateTime(item.optString("created_at"))}", color = TalsadexMuted, fontSize = 9.sp)
                    }
                }
            }
        }
        item { SectionTitle("Reviews") }
        // A filter (stars) or sort chosen asks for the first page again.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { BusinessSimpleDropdown("Filter", reviewFilter, listOf("ALL", "5", "4", "3", "2", "1")) { reviewFilter = it; onReviewQuery(it, reviewSort) } }
                Column(Modifier.weight(1f)) { BusinessSimpleDropdown("Sort", reviewSort, listOf("NEWEST", "OLDEST", "HIGHEST", "LOWEST")) { reviewSort = it; onReviewQuery(reviewFilter, it) } }
            }
        }
        if (reviewRows.isEmpty()) {
            item { EmptyState("No reviews match.") }
        } else {
            items(reviewRows) { item ->
                TalsadexCard {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("${item.optInt("rating", 5)}/5 ★", color = TalsadexPrimary, fontWeight = FontWeight.Black, fontSize = 11.sp)
                        Text(item.optString("comment"), color = TalsadexText, fontSize = 11.sp)
                        Text("${item.optString("display_name")} · ${businessDateTime(item.optString("created_at"))}", color = TalsadexMuted, fontSize = 9.sp)
                    }
                }
            }
        }
    }
    // The transaction being rated; the dialog stays open while it is set.
    val selected = ratingOpen
    // Copying ratingOpen into a local val gives a smart-cast non-null value, which the confirm
    // lambda captures to read the transaction id.
    if (selected != null) {
        AlertDialog(
            onDismissRequest = { ratingOpen = null },
            title = { Text("Rate this verified transaction") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Text("Rating: $rating")
                    // steps = 3 puts three stops between the ends, giving the positions 1, 2, 3, 4
                    // and 5. toInt truncates any in-between float and coerceIn keeps the result
                    // within 1..5; for example, 4.0 becomes 4.
                    Slider(value = rating.toFloat(), onValueChange = { rating = it.toInt().coerceIn(1, 5) }, valueRange = 1f..5f, steps = 3)
                    OutlinedTextField(feedbackText, { feedbackText = it }, label = { Text("Feedback") })
                }
            },
            confirmButton = { Button({ onSubmitFeedback(selected.optString("transaction_id"), rating, feedbackText); ratingOpen = null }) { Text("Submit Rating", maxLines = 1, overflow = TextOverflow.Ellipsis) } },
            dismissButton = { TextButton({ ratingOpen = null }) { Text("Cancel") } },
        )
    }
    // A new comment's text goes as commentAction; an edited one's as the action, with "#edit".
    if (commentOpen) {
        AlertDialog(
            onDismissRequest = { commentOpen = false },
            title = { Text(if (myComment == null) "Comment on this business" else "Edit your comment") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Text("Rating: $commentRating")
                    Slider(value = commentRating.toFloat(), onValueChange = { commentRating = it.toInt().coerceIn(1, 5) }, valueRange = 1f..5f, steps = 3)
                    OutlinedTextField(commentText, { commentText = it }, label = { Text("Comment") })
                }
            },
            confirmButton = { Button({ if (myComment == null) onInteraction("#comment", commentRating, commentText.trim()) else onInteraction(commentText.trim(), commentRating, "#edit"); commentOpen = false }) { Text("Post") } },
            dismissButton = { TextButton({ commentOpen = false }) { Text("Cancel") } },
        )
    }
    // Tapping outside or pressing Cancel only hides the dialog, so both fields stay filled for the
    // next opening.
    if (verifyOpen) {
        AlertDialog(
            onDismissRequest = {
                verifyOpen = false
            },
            title = { Text("Verify transaction") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Text("Use the transaction ID and one-time receipt code from the TALSADEX Business receipt.", fontSize = 11.sp)
                    // Values are sent trimmed, so leading or trailing spaces pasted from a receipt
                    // do not reach onVerifyTransaction; empty fields are still sent as empty
                    // strings.
                    OutlinedTextField(verifyTransactionId, { verifyTransactionId = it }, label = { Text("Transaction ID") })
                    OutlinedTextField(verifyReceiptCode, { verifyReceiptCode = it }, label = { Text("One-time Receipt Code") })
                }
            },
            confirmButton = {
                Button(onClick = {
                    onVerifyTransaction(verifyTransactionId.trim(), verifyReceiptCode.trim())
                    verifyOpen = false
                    verifyTransactionId = ""
                    verifyReceiptCode = ""
                }) { Text("Verify", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            },
            dismissButton = { TextButton({ verifyOpen = false }) { Text("Cancel") } },
        )
    }
}

// The profile's colours, card, count pill, section title and empty text.
private val TalsadexPrimary = Color(0xFF175CD3)
private val TalsadexText = Color(0xFF101828)
private val TalsadexMuted = Color(0xFF667085)
private val TalsadexGold = Color(0xFFB7791F)

@Composable
private fun TalsadexCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Surface(modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC)), content = content)

@Composable
private fun SummaryPill(label: String, value: String, modifier: Modifier = Modifier) = Surface(modifier, shape = MaterialTheme.shapes.small, color = Color(0xFFF2F4F7)) {
    Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = TalsadexText, fontWeight = FontWeight.Black, fontSize = 15.sp)
        Text(label, color = TalsadexMuted, fontSize = 9.sp)
    }
}

@Composable
private fun SectionTitle(text: String) = Text(text, color = TalsadexText, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))

@Composable
private fun EmptyState(text: String) = Text(text, color = TalsadexMuted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 6.dp))
