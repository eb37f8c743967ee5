package se.melvaren.stc.android.time

import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.net.StcAPI

/**
 * Current time in Sweden (Europe/Stockholm), computed from the device clock:
 * the server API has no time endpoint.
 */
class TimeRepo private constructor() {

    val swedishTime: Observable<SwedishTime>
        @JvmName("swedishTimeObservable") get() = Observable.fromCallable {
            val millis = System.currentTimeMillis()
            SwedishTime(LocalDateTime(millis, SWEDEN), millis)
        }

    fun getSwedishTime(): Observable<SwedishTime> = swedishTime

    /** Emits the Swedish time as "HH:mm" every second, starting now. */
    val timerObservable: Observable<String>
        get() = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map { LocalDateTime(System.currentTimeMillis(), SWEDEN).toString("HH:mm") }

    companion object {
        private val SWEDEN: DateTimeZone by lazy { DateTimeZone.forID("Europe/Stockholm") }
        private var instance: TimeRepo? = null

        @Suppress("UNUSED_PARAMETER")
        fun getInstance(api: StcAPI, spManager: SharedPrefManager): TimeRepo =
                instance ?: TimeRepo().also { instance = it }
    }
}
