package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The "Verification" detail: the account's biometric credentials, face first, then palm. */
@Composable
fun VerificationSettingsContent() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Verification", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Biometric credentials held under Citizen Identity.", color = Color(0xFF667085), fontSize = 13.sp)
        TalsadexFaceIdSettingsCard()
        CitizenPalmIdentityCard()
    }
}
