/*
 * Shows a list of schedule templates and marks which ones are open at the current Swedish time.
 * loadSchedules builds an Rx chain that reads the user token and reuses or fetches the Swedish
 * time. On refresh, it also replaces the templates with those from the related actor's access
 * list. The subscriber stores both results and calls processSchedules, which sends the counted and
 * sorted models to the UI. The isRequesting flag keeps only one load in flight, and getInstance
 * shares a single instance until destroy clears it.
 */
package se.melvaren.stc.android.schedule.list

import io.reactivex.Observable
import org.joda.time.Duration
import org.joda.time.Seconds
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
 * The constructor is private, so instances come only from getInstance in the companion.
 */
class ScheduleListPresenter private constructor(
        bus: RxBus,
        private val api: StcAPI,
        private val spManager: SharedPrefManager,
        private val timeRepo: TimeRepo,
        private var schedules: ArrayList<ScheduleTemplate>,
        private val database: STCDatabase)
    : BasePresenter<ScheduleListMessage>(bus) {

    /**
     * Cached after the first successful load so later loads skip the time request;
     * processSchedules extrapolates from it using obtainedMillis.
     */
    private var swedishTime: SwedishTime? = null
    /**
     * Set before the chain starts and cleared in both subscriber callbacks, so a call made while a
     * load is pending returns at once.
     */
    private var isRequesting = false
    private var processedSchedules: List<ScheduleListModel>? = null

    override fun destroy() {
        // Clears only the shared reference; the next getInstance builds a new presenter from the
        // arguments it is given.
        INSTANCE = null
    }

    fun loadSchedules(isRefresh: Boolean = false) {
        if (isRequesting) {
            return
        }
        isRequesting = true

        // defer reads spManager.userToken when the chain is subscribed, not when it is built.
        val observable = Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    // reuse the cached Swedish time if we already have one
                    if (swedishTime != null) {
                        Observable.just(Pair(token, swedishTime!!))
                    } else {
                        timeRepo.getSwedishTime()
                                .flatMap { time -> Observable.just(Pair(token, time)) }
                    }
                }
                .flatMap {
                    (token, time) ->
                    if (isRefresh) {
                        // Takes the first stored user; if getAll returns null or no rows, the
                        // throw inside flatMap reaches the error callback instead of crashing.
                        database.userDAO()!!
                                .getAll()!![0]
                                .run {
                                    if (relatedActorId != null) {
                                        Observable.just(Pair(token, relatedActorId))
                                    } else {
                                        // A missing related actor id fails the chain with
                                        // "no_actor", which ends in the error callback.
                                        Observable.error<Pair<String, String?>>(IllegalStateException("no_actor"))
                                    }
                                }
                                .flatMap { (token, actorId) ->
                                    api.getRelatedActor(token, actorId!!)
                                }
                                .flatMap { actor ->
                                    if (actor.actorType == "STANDARD" && actor.isMAEnabled) {
                                        // Only a STANDARD actor with isMAEnabled gets here;
                                        // templates from every access list entry are gathered,
                                        // skipping entries whose scheduleTemplates is null.
                                        ArrayList<ScheduleTemplate>()
                                                .run {
                                                    actor.accessList.forEach { t ->
                                                        t.scheduleTemplates?.let {
                                                            addAll(it)
                                                        }
                                                    }

                                                    /*
                                                     removing duplicate templates
                                                     */
                                                    val hashSet = HashSet<String>()
                                                    // HashSet.add returns false for an id already seen,
                                                    // so the first template with each templateId is kept
                                                    // in list order; for example, ids A, B, A become A,
                                                    // B.
                                                    map {
                                                        if (hashSet.add(
                                                                        it.templateId)) {
                                                            it
                                                        } else {
                                                            null
                                                        }
                                                    }
                                                        .mapNotNull { it }
                                                        .let { Observable.just(Pair(time, it)) }
                                                }

                                    } else {
                                        // Any other actor fails with the same "no_actor" error as
                                        // a missing actor id.
                                        Observable.error<Pair<SwedishTime, List<ScheduleTemplate>>>(IllegalStateException("no_actor"))
                                    }
                                }

                    } else {
                        // Without refresh, the templates given at construction, or stored by an
                        // earlier load, are used unchanged.
                        Observable.just(Pair(time, schedules))
                    }
                }
        observable
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe(
                        { (time, schedules) ->
                            isRequesting = false
                            // Message code 4 is sent first on both success and error.
                            sendMessageToUI(ScheduleListMessage(4))
                            swedishTime = time
                            // Copies into a new ArrayList because the refresh branch yields a
                            // plain List.
                            this.schedules = ArrayList(schedules)
                            processSchedules(swedishTime!!)
                        },
                        { error ->
                            sendMessageToUI(ScheduleListMessage(4))
                            // type() maps the throwable to an Error, and handleError turns that
                            // into a toast or a login request.
                            error.type().handleError()
                            isRequesting = false
                        }
                )
    }

    /**
     * Network and unauthorized errors get their own handling; every other value shows the generic
     * message.
     */
    private fun Error.handleError() = when (this) {
        Error.NETWORK_ERROR -> showToast(R.string.network_error)
        Error.UNAUTHORIZED -> notifyLoginRequired()
        else -> showToast(R.string.something_went_wrong)
    }

    private fun notifyLoginRequired() {
        // Stored preferences are cleared before message code 5 is sent.
        spManager.clear()
        sendMessageToUI(ScheduleListMessage(5))
    }

    private fun showToast(resId: Int) {
        sendMessageToUI(ScheduleListMessage(-3, resId))
    }

    private fun processSchedules(userSwedishTime: SwedishTime) {
        // Current time is the fetched Swedish time plus the milliseconds elapsed on the device
        // since obtainedMillis; for example, a fetched time of 10:00:00 with 90000 ms elapsed
        // gives 10:01:30.
        val currentTime = userSwedishTime.swedishTime.plus(
                Duration.millis(System.currentTimeMillis() - userSwedishTime.obtainedMillis))

        // Counts seconds from Monday 00:00 of the current week, since Joda day 1 is Monday;
        // Tuesday 01:00 gives 86400 + 3600 = 90000.
        val secondsSinceWeekStart = Seconds.secondsBetween(
                currentTime
                        .withDayOfWeek(1)
                        .withTime(0, 0, 0, 0),
                currentTime)
                .seconds

        var availableNowCount = 0

        val preprocessedSchedules: MutableList<ScheduleListModel> = ArrayList<ScheduleListModel>()
        for (schedule in schedules) {
            var isAvailableNow = false
            for (part in schedule.scheduleParts) {
                // Both bounds are inclusive, and a template counts once however many parts match
                // because the loop breaks at the first match.
                if (secondsSinceWeekStart >= part.weekStart &&
                        secondsSinceWeekStart <= part.weekEnd) {
                    isAvailableNow = true
                    availableNowCount++
                    break
                }
            }
            preprocessedSchedules.add(ScheduleListModel(
                    schedule.description,
                    schedule.templateId,
                    isAvailableNow))
        }
        if (preprocessedSchedules.size > 1) {
            // A false key sorts before true, so templates available now come first; sortBy is
            // stable, so order within each group is kept.
            preprocessedSchedules.sortBy {
                !it.isAvailableNow
            }
        }

        processedSchedules = preprocessedSchedules

        // Message code 1 carries the number of templates available now, followed by the list
        // itself.
        sendMessageToUI(ScheduleListMessage(1).apply { currentAccessCount = availableNowCount })
        sendMessageToUI(ScheduleListMessage(processedSchedules!!))
    }

    fun onScheduleClicked(scheduleId: String) {
        // Searches the current list; an unknown id sends nothing.
        val schedule = schedules.firstOrNull { it.templateId == scheduleId }
        if (schedule != null) {
            sendMessageToUI(ScheduleListMessage(schedule))
        }
    }

    companion object {
        private var INSTANCE: ScheduleListPresenter? = null

        /**
         * If an instance exists, it is returned and all arguments are ignored; otherwise a new one
         * is built and stored.
         */
        fun getInstance(
                bus: RxBus,
                api: StcAPI,
                spManager: SharedPrefManager,
                timeRepo: TimeRepo,
                schedules: ArrayList<ScheduleTemplate>,
                database: STCDatabase
        ): ScheduleListPresenter = INSTANCE
                ?: ScheduleListPresenter(
                        bus,
                        api,
                        spManager,
                        timeRepo,
                        schedules,
                        database).apply { INSTANCE = this }
    }
}
