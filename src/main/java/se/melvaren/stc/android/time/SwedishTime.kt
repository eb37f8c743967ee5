package se.melvaren.stc.android.time

import org.joda.time.LocalDateTime

/**
 * The time in Sweden ([swedishTime]) as it was at [obtainedMillis] (device clock, epoch millis).
 * Callers add the time elapsed since [obtainedMillis] to get the current Swedish time.
 */
data class SwedishTime(val swedishTime: LocalDateTime, val obtainedMillis: Long)
