/*
 * Draws one stored identity as a row with a badge icon, a title, a detail line, a status line and
 * a Remove button. Pressing Remove puts this row's walletId into busyId, which disables its
 * button, and launches removeCountryId in the given scope. That call clears busyId and reloads the
 * shared screen state afterwards.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One row for a stored country identity. */
@Composable
internal fun CountryIdRow(
  id: CitizenWalletId,
  scope: CoroutineScope,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
  catalog: MutableState<CountryIdCatalog>,
  countryCode: String?,
  busyId: MutableState<String?>,
  wallet: MutableState<List<CitizenWalletId>>,
) {
  Row(
    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      Icons.Default.Badge,
      contentDescription = null,
      tint = Color(0xFF1266E9),
    )
    Spacer(Modifier.width(11.dp))
    Column(Modifier.weight(1f)) {
      Text(
        id.title,
        color = Color(0xFF101828),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
      )
      val detail =
        buildList {
            // Falls back to countryCode when countryName is null or blank; for example, a blank
            // name with code "DE" yields "DE".
            add(id.countryName?.ifBlank { null } ?: id.countryCode)
            if (!id.issuer.isNullOrBlank()) add(id.issuer)
            if (!id.documentClass.isNullOrBlank()) {
              // Turns a value like ID_CARD into "Id card": underscores become spaces, the text is
              // lowercased and the first letter is capitalized.
              add(
                id.documentClass.replace('_', ' ')
                  .lowercase()
                  .replaceFirstChar { it.uppercase() },
              )
            }
          }
          .joinToString(" · ")
      // The line is skipped when every part added is blank, for example a blank countryCode with
      // no issuer or class.
      if (detail.isNotBlank()) {
        Text(detail, color = Color(0xFF667085), fontSize = 10.sp)
      }
      // USER_ADDED gets friendlier wording; any other state only has its underscores turned into
      // spaces.
      val status =
        if (id.verificationState == "USER_ADDED") {
          "Added · not yet verified"
        } else {
          id.verificationState.replace('_', ' ')
        }
      Text(status, color = Color(0xFF667085), fontSize = 10.sp)
    }

    // Disabled only while this row's own removal is pending; busyId holds a single id, so other
    // rows' buttons stay enabled.
    TextButton(
      onClick = {
        busyId.value = id.walletId
        scope.launch {
          removeCountryId(id, error, busyId, countryCode, loading, catalog, wallet)
        }
      },
      enabled = busyId.value != id.walletId,
    ) {
      Text("Remove")
    }
  }
}
