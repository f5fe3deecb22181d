/*
 * Draws the history entry at a lazy-list index as a full-width white card with a thin light
 * border. A round badge holding "i" sits to the left of a column that lists the entry's type, then
 * its agency and case id, then an optional from → to line, and last its time. The from, to and at
 * values go through clean before they are shown, but type, agency and caseId do not.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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

/** Renders one history entry as a bordered card. */
internal class ResidenceHistoryItemContent(
    private val items: List<CitizenPropertyHistory>,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Indexes the list directly, so an index outside items throws IndexOutOfBoundsException.
    val item = items[index]
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(14.dp),
      color = Color.White,
      border = BorderStroke(
        width = 1.dp,
        color = Color(0xFFE4E7EC),
      ),
    ) {
      Row(
        modifier = Modifier
          .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        // The 999.dp radius is more than half of the 34.dp size, so the badge is drawn as a full
        // circle.
        Surface(
          modifier = Modifier.size(34.dp),
          shape = RoundedCornerShape(999.dp),
          color = Color(0xFFEFF4FF),
        ) {
          Text(
            text = "i",
            color = PropertyIndigo,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
          )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the column the width left over after the badge and the spacer, so long
        // text wraps inside the card.
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // For example, "CHANGE_OF_ADDRESS" is shown as "CHANGE OF ADDRESS".
          Text(
            text = item.type.replace('_', ' '),
            color = PropertyInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // Agency and case id, skipping blank parts
          Text(
            text = listOf(item.agency, item.caseId)
              .filter {
                // With agency "X" and a blank caseId the line reads just "X" with no trailing
                // separator, and with both blank the text is empty.
                return@filter it.isNotBlank()
              }
              .joinToString(" · "),
            color = PropertyMuted,
            fontSize = 10.sp,
          )
          // The line appears when either end is non-blank, so one side may come from clean of a
          // blank value.
          if (item.from.isNotBlank() || item.to.isNotBlank()) {
            Text(
              text = "${clean(item.from)} → ${clean(item.to)}",
              color = PropertyMuted,
              fontSize = 10.sp,
            )
          }
          // Unlike the arrow line, the time line is always shown, even when at is blank.
          Text(
            text = clean(item.at),
            color = Color(0xFF98A2B3),
            fontSize = 9.sp,
          )
        }
      }
    }
  }
}
