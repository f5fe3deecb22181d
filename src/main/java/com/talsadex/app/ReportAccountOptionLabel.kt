package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReportAccountOptionLabel(
    private val account: ReportFinanceAccount,
    private val selectedAccount: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The check mark appears only when the ids match, so a blank selection marks nothing.
        // Balance shows two decimals, e.g. 12.5 becomes 12.50.
        Text(
            "${if (selectedAccount.value == account.id) "✓ " else ""}${account.kind} · ${account.id} · ${account.currency} ${"%.2f".format(account.balance)}"
        )
    }
}
