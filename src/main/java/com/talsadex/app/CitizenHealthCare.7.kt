package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ARGB values with full alpha (0xFF).
 */
private val healthInk = Color(0xFF101828)
private val healthLine = Color(0xFFE3E8EF)



// Results section: lists each diagnostic as a card with its study, state pill,
// type, result and case reference.
@Composable
private fun HealthResults(data:CitizenClinicalHealthData){Column(verticalArrangement=Arrangement.spacedBy(10.dp)){
    // No else is needed, since forEach draws nothing for an empty list.
    if(data.diagnostics.isEmpty()) HealthEmpty("No diagnostic results yet.")
    // A blank result shows the release notice, so the card never has an empty gap. Critical
    // results put "CRITICAL · " before the state in the same pill. The weight on the study title
    // lets long titles wrap while the pill keeps its width.
    data.diagnostics.forEach{result->Surface(modifier=Modifier.fillMaxWidth(),shape=RoundedCornerShape(15.dp),color=Color.White,border=BorderStroke(1.dp,healthLine)){Column(Modifier.padding(14.dp)){Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.Top){Text(result.study,Modifier.weight(1f),fontWeight=FontWeight.SemiBold);HealthPill(if(result.critical)"CRITICAL · ${result.state}" else result.state)};Text(result.type,color=healthMuted,fontSize=10.sp);if(result.result.isNotBlank())Text(result.result,Modifier.padding(top=7.dp),color=healthInk,fontSize=12.sp)else Text("Result detail is released when the clinical workflow permits it.",Modifier.padding(top=7.dp),color=healthMuted,fontSize=11.sp);Text(result.caseId,Modifier.padding(top=5.dp),color=healthMuted,fontSize=9.sp)}}}
}}
