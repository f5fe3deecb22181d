/*
 * Shows a chip for each public-portal section and renders the page that
 * CitizenStateApi.publicPortal returns for the selected one. Tapping a chip changes `section`,
 * which restarts the LaunchedEffect keyed on it. That effect resets the error, shows the progress
 * bar and then stores either the fetched page or the failure message. The body then shows one of
 * these: a progress bar, the error text, an empty card, or one card per item. `page` is replaced
 * only on success, so the release line keeps showing the last loaded page while a new section
 * loads.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each pair is the key passed to publicPortal and the chip label, and list order sets chip order.
 * Nine entries chunked by four give rows of 4, 4 and 1.
 */
private val publicSections = listOf(
    "government" to "Government",
    "services" to "Services",
    "money" to "Money",
    "budget" to "Budget",
    "decisions" to "Decisions",
    "projects" to "Projects",
    "data" to "Data",
    "consultations" to "Consultations",
    "register" to "Official Register"
)

@Composable
fun PublicStateContent() {
    // The start value must equal a key in publicSections so that a chip appears selected on the
    // first frame.
    var section by remember { mutableStateOf("government") }
    // This placeholder has a blank release and no items, so the release line stays hidden until a
    // fetch succeeds.
    var page by remember { mutableStateOf(PublicStatePage("government", "", emptyList())) }
    // Starting true makes the first frame show the progress bar rather than the empty card.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Switching chips cancels the running fetch and starts a new one for the new key.
    LaunchedEffect(section) {
        loading = true
        error = null
        runCatching { CitizenStateApi.publicPortal(section) }
            .onSuccess { page = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        // This line is reached after success or an ordinary failure, which ends the progress bar.
        loading = false
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "Public State",
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "Law, institutions, services, public money, decisions, projects, data and official records from the State source of truth.",
            color = Color(0xFF667085),
            fontSize = 12.sp
        )

        Spacer(Modifier.height(12.dp))

        // Each chunk becomes one row of up to four equally weighted chips.
        publicSections.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (value, label) ->
                    FilterChip(
                        selected = section == value,
                        onClick = { section = value },
                        label = { Text(label, fontSize = 10.sp) },
                        modifier = Modifier.weight(1f)
                    )
                }

                // Pad the last row so chips keep the same width
                repeat(4 - row.size) {
                    // For the final row of one chip, three weighted spacers take the remaining
                    // width, so that chip gets a quarter of the row like the others.
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        // Only a non-blank release is shown.
        if (page.release.isNotBlank()) {
            Text(
                "Government OS ${page.release}",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF98A2B3),
                fontSize = 10.sp
            )
        }

        Spacer(Modifier.height(10.dp))

        // Loading takes priority over error, and error over content. A failure therefore hides the
        // earlier page's items even though `page` still holds them.
        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else if (error != null) {
            // `error` is a delegated state property and can't be smart-cast, so the enclosing null
            // check is restated with `!!`.
            Text(
                error!!,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        } else if (page.items.isEmpty()) {
            // A successful fetch with no items shows a blank card with no text inside.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFFF7F8FA)
            ) {}
        } else {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                page.items.forEach { item ->
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFF7F8FA)
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text(
                                item.category,
                                color = Color(0xFF1266E9),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Text(
                                item.title,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )

                            if (item.summary.isNotBlank()) {
                                Text(
                                    item.summary,
                                    modifier = Modifier.padding(top = 3.dp),
                                    color = Color(0xFF667085),
                                    fontSize = 11.sp
                                )
                            }

                            // Only the first eight entries in the map's iteration order are
                            // considered. Blank values are skipped but still count toward the
                            // eight, so eight entries with two blank show six facts.
                            item.facts.entries.take(8).forEach { (key, value) ->
                                if (value.isNotBlank()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        key.uppercase(),
                                        color = Color(0xFF98A2B3),
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        value,
                                        color = Color(0xFF475467),
                                        fontSize = 10.sp
                                    )
                                }
                            }

                            // The date line is added only when effectiveAt is non-blank.
                            if (item.effectiveAt.isNotBlank()) {
                                Spacer(Modifier.height(7.dp))
                                Text(
                                    "Effective / recorded ${item.effectiveAt}",
                                    color = Color(0xFF98A2B3),
                                    fontSize = 9.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
