/*
 * Turns a weekly schedule template into a flat list of day header rows and time rows, and can
 * first refresh that template from the server. loadSchedule builds an Rx chain that reads the user
 * token and reuses the cached Swedish time or fetches it. Unless isRefresh is set, it keeps the
 * current template; otherwise it fetches the related actor and takes the template with the same id
 * from its accesses. On success it caches the time and template and calls processSchedule, which
 * groups parts by weekday, marks open and current ones, and sends a ScheduleDetailUIModel. One
 * shared instance lives in INSTANCE until destroy clears it.
 */
package se.melvaren.stc.android.schedule.detail

import io.reactivex.Observable
import io.reactivex.Observable.error
import io.reactivex.Observable.just
import java.util.Locale
import org.joda.time.DateTimeConstants
import org.joda.time.Duration
import org.joda.time.LocalDateTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.ScheduleTemplate
import se.melvaren.stc.android.time.SwedishTime
import se.melvaren.stc.android.time.TimeRepo

/**
 * scheduleTemplate is a var because a successful refresh replaces it with the server copy.
 */
class ScheduleDetailPresenter private constructor(bus: RxBus,
                                                  private val api: StcAPI,
                                                  private val spManager: SharedPrefManager,
                                                  private val timeRepo: TimeRepo,
                                                  private var scheduleTemplate: ScheduleTemplate,
                                                  private var database: STCDatabase)
    : BasePresenter<ScheduleDetailMessage>(bus) {

    private var isRequesting = false
    /**
     * Cached after the first successful load, so later loads skip the time request.
     */
    private var swedishTime: SwedishTime? = null

    companion object {

        private const val MONDAY = "monday"
        private const val TUESDAY = "tuesday"
        private const val WEDNESDAY = "wednesday"
        private const val THURSDAY = "thursday"
        private const val FRIDAY = "friday"
        private const val SATURDAY = "saturday"
        private const val SUNDAY = "sunday"

        private var INSTANCE: ScheduleDetailPresenter? = null

        /**
         * Once an instance exists, later calls return it and ignore all their arguments, including
         * a different scheduleTemplate.
         */
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, timeRepo: TimeRepo,
                        scheduleTemplate: ScheduleTemplate, database: STCDatabase):
                ScheduleDetailPresenter {
            var instance = INSTANCE

            if (instance == null) {
                instance = ScheduleDetailPresenter(bus, api, spManager, timeRepo, scheduleTemplate,
                        database)
                INSTANCE = instance
            }

            return instance
        }
    }

    fun loadSchedule(isRefresh: Boolean = false) {
        // Drops calls made while a load is in flight; both subscribe callbacks reset the flag.
        if (isRequesting) return
        isRequesting = true

        // defer reads the token when the chain is subscribed, not when it is built.
        val next = Observable.defer { just(spManager.userToken) }

            .flatMap { token ->
                val time = swedishTime
                if (time != null) return@flatMap just(token to time)
                return@flatMap timeRepo.getSwedishTime()
                    .flatMap { just(token to it) }
            }

            .flatMap { (token, swedishTime) ->
                if (!isRefresh) return@flatMap just(swedishTime to scheduleTemplate)

                // Uses the first user row only; an empty table throws here, and inside flatMap
                // that becomes an error that reaches the error callback.
                val user = database.userDAO().getAll()[0].let { user ->
                    user.relatedActorId?.let { just(token to it) }
                        ?: error(IllegalStateException("no_actor"))
                }

                user.flatMap {
                    api.getRelatedActor(it.first, it.second)
                        .flatMap {

                            // Only STANDARD actors with isMAEnabled can yield a template; all
                            // other actors, and a missing actor id, end in the same no_actor
                            // error.
                            if (it.actorType == "STANDARD" && it.isMAEnabled) {

                                // First template with the current template id, searching access by access
                                var scheduleTemplate: ScheduleTemplate? = null
                                // Accesses are searched in list order and the first template whose
                                // templateId matches wins.
                                for (access in it.accessList) {
                                    val scheduleTemplates = access.scheduleTemplates
                                    scheduleTemplate = scheduleTemplates
                                        ?.find { it.templateId == this@ScheduleDetailPresenter.scheduleTemplate.templateId }
                                    if (scheduleTemplate != null)
                                        break
                                }

                                scheduleTemplate?.let { st ->
                                    just(swedishTime to st)
                                } ?: error(IllegalStateException("no_actor"))
                            } else
                                error(IllegalStateException("no_actor"))
                        }
                }
            }

        next.applyTokenRefreshForUser(api, spManager)
            .applySchedulers()

            .subscribe({
                isRequesting = false
                // Message 2 is sent on both success and failure, before the schedule is processed.
                sendMessageToUI(ScheduleDetailMessage(2))
                swedishTime = it.first
                scheduleTemplate = it.second

                processSchedule(it.first)
            }, {
                sendMessageToUI(ScheduleDetailMessage(2))
                handleError(it.type())
                isRequesting = false
            })

    }

    private fun handleError(error: Error) {
        when (error) {
            Error.UNAUTHORIZED -> notifyLoginRequired()
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            else -> showToast(R.string.something_went_wrong)
        }
    }

    private fun notifyLoginRequired() {
        // Stored preferences are cleared before the UI is told that login is needed.
        spManager.clear()
        sendMessageToUI(ScheduleDetailMessage(3))
    }

    private fun showToast(resId: Int) {
        sendMessageToUI(ScheduleDetailMessage(-3, resId))
    }

    private fun processSchedule(swedishTime: SwedishTime) {
        // Estimates the current Swedish time as the fetched time plus local time elapsed since it
        // was obtained; fetched 10:00:00 and obtained 60000 ms ago gives 10:01:00.
        val diffTime = Duration.millis(System.currentTimeMillis() - swedishTime.obtainedMillis)
        val now = swedishTime.swedishTime.plus(diffTime)
        // Monday 00:00:00 of the current week, the zero point for all weekStart and weekEnd
        // offsets.
        val startOfWeek = now.withDayOfWeek(DateTimeConstants.MONDAY)

            .withTime(0, 0, 0, 0)

        // Seconds since Monday midnight; Tuesday 10:00 gives 86400 + 36000 = 122400.
        val timeDuration = Seconds.secondsBetween(startOfWeek, now)
        val currentWeeklyDay = when (now.dayOfWeek) {
            DateTimeConstants.MONDAY -> MONDAY
            DateTimeConstants.TUESDAY -> TUESDAY
            DateTimeConstants.WEDNESDAY -> WEDNESDAY
            DateTimeConstants.THURSDAY -> THURSDAY
            DateTimeConstants.FRIDAY -> FRIDAY
            DateTimeConstants.SATURDAY -> SATURDAY
            else -> SUNDAY
        }

        // Insertion order keeps Monday to Sunday in the output regardless of part order.
        val daySchedules = linkedMapOf<String, MutableList<SchedulePartListModel>>(
                MONDAY to mutableListOf(),
                TUESDAY to mutableListOf(),
                WEDNESDAY to mutableListOf(),
                THURSDAY to mutableListOf(),
                FRIDAY to mutableListOf(),
                SATURDAY to mutableListOf(),
                SUNDAY to mutableListOf()
        )

        // A saved language of "sv" forces Swedish, any other saved value forces US English, and
        // with none saved the device locale is kept only if it is Swedish.
        val locale = Locale.getDefault().let {
            // Forcing language locale if set
            spManager.language?.let {
                if (it == "sv") Locale("sv")
                else Locale.US
            } ?: if (it.language.startsWith("sv", true)) it else Locale.US
        }

        val isProvidingAccess = scheduleTemplate.scheduleParts.fold(false) { isProviding, schedulePart ->
            val isAvailable = timeDuration.seconds in schedulePart.weekStart..schedulePart.weekEnd
            val day = startOfWeek.plusSeconds(schedulePart.weekStart).dayOfWeek().getAsText(locale)
            val dayName = when {
                // Days are 86400-second buckets and a part must lie wholly inside one; a part
                // spanning midnight such as 80000..90000 matches none, is not listed, but still
                // counts toward isProvidingAccess.
                schedulePart.weekStart >= 518400 && schedulePart.weekEnd <= 604800 -> SUNDAY
                schedulePart.weekStart >= 432000 && schedulePart.weekEnd <= 518400 -> SATURDAY
                schedulePart.weekStart >= 345600 && schedulePart.weekEnd <= 432000 -> FRIDAY
                schedulePart.weekStart >= 259200 && schedulePart.weekEnd <= 345600 -> THURSDAY
                schedulePart.weekStart >= 172800 && schedulePart.weekEnd <= 259200 -> WEDNESDAY
                schedulePart.weekStart >= 86400 && schedulePart.weekEnd <= 172800 -> TUESDAY
                schedulePart.weekStart >= 0 && schedulePart.weekEnd <= 86400 -> MONDAY
                else -> null
            }

            dayName?.let {
                // AvailableTime wins over CurrentTime, which marks the other parts of today; parts
                // on other days are plain Time.
                daySchedules[dayName]?.add(SchedulePartListModel(day,
                        getStartAndEndTime(startOfWeek, schedulePart.weekStart, schedulePart.weekEnd), 1,
                        type = if (isAvailable) SchedulePartType.AvailableTime
                        else if (it == currentWeeklyDay) SchedulePartType.CurrentTime
                        else SchedulePartType.Time))
            }

            // The fold is an OR: true once any part contains the current moment.
            if (isAvailable)
                return@fold true
            else
                return@fold isProviding
        }

        val scheduleList = mutableListOf<SchedulePartListModel>()

        for ((dayName, schedulePartList) in daySchedules) {
            if (schedulePartList.isEmpty()) continue

            if (schedulePartList.size > 1)
                // timePeriod is zero-padded "HH:mm - HH:mm", so string order equals start-time
                // order.
                schedulePartList.sortBy { it.timePeriod }

            var schedulePartType: SchedulePartType
            // Only today's header can become AvailableDay or CurrentDay, depending on whether one
            // of its parts is open now.
            if (dayName == currentWeeklyDay)
                schedulePartType = if (schedulePartList.any { it.type == SchedulePartType.AvailableTime })
                    SchedulePartType.AvailableDay else SchedulePartType.CurrentDay
            else
                schedulePartType = SchedulePartType.Day

            // Each day header row takes its label from the first part and holds the number of part
            // rows that follow it.
            scheduleList.add(SchedulePartListModel(schedulePartList[0].dayText, "",
                    schedulePartList.size, schedulePartType))

            scheduleList.addAll(schedulePartList)
        }

        if (scheduleList.isNotEmpty()) {
            // Header and footer rows are added only when at least one part was placed.
            scheduleList.add(0, SchedulePartListModel("", "", 0, type = SchedulePartType.Header))
            scheduleList.add(SchedulePartListModel("", "", 0, type = SchedulePartType.Footer))
        }

        // Day of month, short month and full weekday name in the chosen locale.
        val currentDay = now.toString("dd MMM, EEEE", locale)
        sendMessageToUI(ScheduleDetailMessage(ScheduleDetailUIModel(scheduleList, currentDay,
                isProvidingAccess, scheduleTemplate.description)))
    }

    private fun getStartAndEndTime(startOfWeek: LocalDateTime, timeFrom: Int, timeTo: Int): String {
        // Offsets are added to Monday midnight; 122400 gives 10:00, and weekEnd 604800 gives the
        // next Monday's 00:00.
        val periodFrom = startOfWeek.plusSeconds(timeFrom)
        val periodTo = startOfWeek.plusSeconds(timeTo)
        val formatter = DateTimeFormat.forPattern("HH:mm")

        return "${periodFrom.toString(formatter)} - ${periodTo.toString(formatter)}"
    }

    override fun destroy() {
        // Clears the shared instance so the next getInstance call builds a new presenter with
        // fresh arguments.
        INSTANCE = null
    }
}
