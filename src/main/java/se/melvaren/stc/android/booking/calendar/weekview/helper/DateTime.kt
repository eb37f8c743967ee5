package se.melvaren.stc.android.booking.calendar.weekview.helper

import org.joda.time.DateTime

/** Epoch seconds, the unit of Event.startTS / endTS. */
fun DateTime.seconds() = millis / 1000L
