package se.melvaren.stc.android.actor

import org.joda.time.DateTime
import se.melvaren.stc.android.time.SwedishTime

/**
 * Tracks a deadline in Swedish time. The current time is the SwedishTime snapshot plus the device
 * milliseconds elapsed since it was taken. shouldStop becomes true once that time passes `time`
 * minus `flex` minutes; for example, with a time of 12:00 and a flex of 5, it stops after 11:55.
 */
class CountDown(
    val time: DateTime,
    private val sysTime: SwedishTime,
    val flex: Int
) {

    fun shouldStop(): Boolean {
        val currentTime = getCurrentSwedishTime()
        return time.minusMinutes(flex).isBefore(currentTime)
    }

    fun getCurrentSwedishTime(): DateTime {
        val nowMillis = System.currentTimeMillis()
        val diffFromObtainTime = nowMillis - sysTime.obtainedMillis
        return sysTime.swedishTime.toDateTime().plus(diffFromObtainTime)
    }
}
