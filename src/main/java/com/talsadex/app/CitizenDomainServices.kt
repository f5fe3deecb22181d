/*
 * Lists one domain's entries as tappable rows that hand an Entry to onOpen. Any fixed record
 * screens for the domain come first, from the local domainScreens table, followed by the catalogue
 * services that match it. The catalogue is read as Compose state through rememberCitizenCatalog,
 * so the list recomposes when it changes. A service matches exactly on its canonical domain or,
 * ignoring case, on its raw domain.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The catalogue's services whose canonical domain (or raw domain) is [domain]. A row opens the
 * service's detail through the same entry the Access search builds.
 */
@Composable
fun CitizenDomainServices(domain: String, onOpen: (Entry) -> Unit) {
    val catalog by rememberCitizenCatalog()
    // Either test is enough: domain "Health" also takes a service whose raw domain is "health",
    // even if its canonical domain differs.
    val services = catalog.services.filter { it.canonicalCitizenServiceDomain() == domain || it.domain.equals(domain, true) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(domain, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // The count covers catalogue services only, not the record screens from domainScreens.
        Text("${services.size} registered services", color = Color(0xFF667085), fontSize = 12.sp)
        // An empty catalogue is still loading; a loaded one without this domain says so.
        // The domain's own record screens, which FunctionalScreenItem opens by title, come first.
        domainScreens[domain].orEmpty().forEach { (title, detail) -> DomainRow(title, detail, domain) { onOpen(Entry(title, detail, iconForDomain(domain))) } }
        if (catalog.services.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
        else if (services.isEmpty()) Text("No registered service in this domain yet.", color = Color(0xFF59657A), fontSize = 12.sp)
        // A blank case type or standard is dropped from the subtitle, which then shows both joined
        // by " · ", just one, or nothing. The row icon follows the service's raw domain.
        services.forEach { s ->
            DomainRow(s.name, listOf(s.caseType, s.standard).filter { it.isNotBlank() }.joinToString(" · "), s.domain) { onOpen(s.toEntry()) }
        }
    }
}

/** Record screens of a domain: (title FunctionalScreenItem matches, subtitle). */
private val domainScreens = mapOf(
    "Health" to listOf("Health" to "Your health record and appointments", "Health Insurance" to "Coverage, plans, premiums and bills"),
    "Animals" to listOf("Pets" to "Your animals, their care and records"),
    "Property" to listOf("Residence" to "Your residence, household and tenure"),
)

/**
 * Card row with the domain icon, then the title and subtitle taking the free width, then a
 * chevron. The whole card is the tap target.
 */
@Composable
private fun DomainRow(title: String, detail: String, domain: String, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(14.dp), Color.White, border = BorderStroke(1.dp, Color(0xFFDCE2EA))) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description; only the chevron carries the "open" label.
            Icon(iconForDomain(domain), null, tint = Color(0xFF00A7A0), modifier = Modifier.size(20.dp))
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(detail, fontSize = 10.sp, color = Color(0xFF59657A))
            }
            Icon(Icons.Default.ChevronRight, "open", tint = Color(0xFF00A7A0))
        }
    }
}
