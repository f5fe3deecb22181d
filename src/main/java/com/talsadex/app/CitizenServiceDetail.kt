package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * One registered service and the button that files a case for it. The service is looked up in the
 * catalogue by the entry's serviceId; an id the catalogue does not list can still be started.
 * A relationship-equity service opens its agreement detail instead.
 * createCase queues the case when the server cannot be reached, and the case id is shown either way.
 */
@Composable
fun CitizenServiceDetail(entry: Entry, onAction: (String) -> Unit) {
    val serviceId = entry.serviceId.orEmpty()
    val catalog by rememberCitizenCatalog()
    val service = catalog.services.firstOrNull { it.id == serviceId }
    // Relationship-equity services register an agreement rather than file a plain case.
    if (service != null && service.canonicalCitizenServiceDomain() == "Relationships & Family") return CitizenRelationshipAgreementDetail(service, onAction)
    // A public-event permit service opens its permit form, which scrolls within the screen's height.
    if (service != null && service.surface == "public-event") {
        Box(Modifier.height(LocalConfiguration.current.screenHeightDp.dp)) { CitizenPublicEventPermitScreen(service, onAction) }
        return
    }
    val scope = rememberCoroutineScope()
    val busy = remember(serviceId) { mutableStateOf(false) }
    val createdCase = remember(serviceId) { mutableStateOf<String?>(null) }
    var queued by remember(serviceId) { mutableStateOf(false) }
    var error by remember(serviceId) { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(service?.name ?: entry.title, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(entry.subtitle, color = Color(0xFF667085), fontSize = 12.sp)
        service?.let { s ->
            ServiceFact("Domain", s.canonicalCitizenServiceDomain())
            ServiceFact("Case type", s.caseType)
            ServiceFact("Payment", s.payment)
            ServiceFact("Service standard", s.standard)
        }
        // A created case disables the button, so one tap files one case.
        Button(
            onClick = {
                busy.value = true
                error = null
                scope.launch {
                    runCatching { CitizenStateApi.createCase(CitizenAccountSession.currentUsername(), serviceId) }
                        .onSuccess { caseId ->
                            createdCase.value = caseId
                            queued = CitizenStateApi.isPendingOfflineCase(caseId)
                            onAction(if (queued) "Case $caseId saved offline" else "Case $caseId created")
                        }
                        .onFailure { error = it.message ?: "Could not start the service" }
                    busy.value = false
                }
            },
            enabled = !busy.value && createdCase.value == null && serviceId.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { CitizenServiceDetailButtonContent(busy, createdCase) }
        createdCase.value?.let { caseId ->
            Text("Case $caseId", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(
                if (queued) "No connection: the case is saved on this device and is sent when the State service answers again."
                else "Follow it in My Cases.",
                color = Color(0xFF667085),
                fontSize = 12.sp,
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    }
}

/** A blank value is left out. */
@Composable
private fun ServiceFact(label: String, value: String) {
    if (value.isBlank()) return
    Text("$label: $value", color = Color(0xFF344054), fontSize = 12.sp)
}
