// Stand-in for com.expandable.weekview.WeekViewEvent (the expandable fork of alamkanak's Android-Week-View,
// not served): an event of the week view, with the booking fields the app's presenters set on it.
package com.expandable.weekview

import java.util.Calendar

/**
 * Carries one week-view event with booking fields set through plain setters; equality and hash use
 * only id, so events sharing an id count as equal.
 */
open class WeekViewEvent(
    var id: Long,
    name: String?,
    var startTime: Calendar,
    var endTime: Calendar,
    var isAllDay: Boolean = false
) {
    constructor(id: Int, name: String?, startTime: Calendar, endTime: Calendar, allDay: Boolean) :
            this(id.toLong(), name, startTime, endTime, allDay)

    var name: String? = name
    var color: Int = 0
    var mPin: String? = null
    var mReference: String? = null
    var mSupplier: String? = null
    var mBookedBy: String? = null
    var mAdditionalInfo: String? = null
    var mIsNotification: Boolean = false
    var imaageAvailable: Boolean = false
    var allDayValueOne: String? = null
    var allDayValueTwo: String? = null
    var time: String? = null
    var actorType: String? = null
    var objectList: List<Any?>? = null

    @JvmName("setNameCall") fun setName(name: String?) { this.name = name }
    @JvmName("setColorCall") fun setColor(color: Int) { this.color = color }
    fun setmPin(v: String?) { mPin = v }
    fun setmReference(v: String?) { mReference = v }
    fun setmSupplier(v: String?) { mSupplier = v }
    fun setmBookedBy(v: String?) { mBookedBy = v }
    fun setmAdditionalInfo(v: String?) { mAdditionalInfo = v }
    fun setmIsNotification(v: Boolean) { mIsNotification = v }
    @JvmName("setImaageAvailableCall") fun setImaageAvailable(v: Boolean) { imaageAvailable = v }

    override fun equals(other: Any?) = other is WeekViewEvent && other.id == id
    override fun hashCode() = id.hashCode()
}
