/*
 * Lists one health record as labeled rows in a column.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * A blank animalId falls back to groupId for the first row.
 */
internal class HealthRecordContent(private val h: CitizenAnimalHealth) { @Composable fun ColumnScope.Content() { AR("Animal / group", h.animalId.ifBlank { h.groupId }); AR("Date", h.eventAt); AR("Finding", h.diagnosis); AR("Treatment", h.treatment); AR("Vaccine", h.vaccine); AR("Next due", h.nextDue); AR("State", h.state) } }
