/*
 * Enumerates three reminder outcomes: scheduled, no time, or too late.
 */
package com.talsadex.app

enum class ReminderResult { SCHEDULED, NO_TIME, TOO_LATE }
