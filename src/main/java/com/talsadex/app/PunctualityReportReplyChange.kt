package com.talsadex.app

import androidx.compose.runtime.MutableState

// Text change handler of the reply field: stores the edited reply text.
internal fun punctualityReportReplyChange(reply: MutableState<String>): (String) -> Unit =
    { reply.value = it }
