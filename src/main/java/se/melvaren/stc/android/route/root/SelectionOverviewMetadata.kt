/*
 * Value holder for one selectable day and the reference time it is judged against.
 */
package se.melvaren.stc.android.route.root

import org.joda.time.LocalDateTime

data class SelectionOverviewMetadata(
    val date: String,
    val dateTime: LocalDateTime,
    val isToday: Boolean,
    val today: LocalDateTime
)
