/*
 * Renders a full-width button, for use inside a lazy list item, that opens the private tenancy
 * registration service. A click calls openTenancyService, which builds an Entry with
 * propertyService from the held data and passes it to open.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

internal class TenancyServiceButton(
    private val open: (Entry) -> Unit,
    private val data: CitizenPropertyData
) {
    /**
     * The parameters shadow the same-named fields, and the click lambda passes those fields, so
     * both refer to the same values.
     */
    private fun openTenancyService(
        open: (Entry) -> Unit,
        data: CitizenPropertyData
    ) {
        // The arguments are the string "tenancy", a title, a subtitle and the handshake icon.
        open(
            propertyService(
                data,
                "tenancy",
                "Private tenancy registration",
                "Register, renew or amend a tenancy",
                Icons.Default.Handshake
            )
        )
    }

    /**
     * The label is kept to one line and ellipsized when it does not fit.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Button(
            onClick = { openTenancyService(open, data) },
            modifier = Modifier.fillMaxWidth(),
            content = {
                Text(
                    text = "Register tenancy or lease",
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography
                        .labelLarge
                )
            }
        )
    }
}
