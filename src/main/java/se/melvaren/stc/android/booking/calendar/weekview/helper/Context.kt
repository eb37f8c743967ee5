package se.melvaren.stc.android.booking.calendar.weekview.helper

import android.content.Context

/**
 * Kept from the calendar code this package comes from, where it (un)scheduled a CalDAV sync job.
 * This app syncs no device calendars and has no such job; the only caller, the never-set
 * SharedPrefManager.caldavSync, stores the flag itself, so there is nothing to schedule here.
 */
@Suppress("UNUSED_PARAMETER")
fun Context.scheduleCalDAVSync(activate: Boolean) {
}
