/*
 * Holds the overview's date selection in a singleton and builds SelectionOverviewMetadata for it.
 * fetchDates loads the current Swedish time from TimeRepo and stores it as today. It then posts
 * the selected day to the UI through the bus. setCurrentDate rebuilds the selection for other days
 * against that stored today, so fetchDates must finish first.
 */
package se.melvaren.stc.android.route.root

import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.time.TimeRepo

class SelectionOverviewRootPresenter private constructor(
    bus: RxBus,
    private val stcAPI: StcAPI,
    private val spManager: SharedPrefManager

) : BasePresenter<SelectionOverviewRootMessage>(bus) {
    var containers: List<Container>? = null
    private var currentDate: LocalDateTime? = null
    private var currentSelectedMetadate: SelectionOverviewMetadata? = null

    fun fetchDates(cDate: String) {
        TimeRepo.getInstance(stcAPI, spManager)
            .swedishTime
            .applySchedulers()
            .subscribe { t ->
                currentDate = t.swedishTime
                // minusDays(0) yields the same value, so with an empty cDate isToday is always
                // true.
                val today = t.swedishTime.minusDays(0)
                val dtf = DateTimeFormat.forPattern("yyyy-MM-dd")
                if (cDate == "") {
                    currentSelectedMetadate = SelectionOverviewMetadata(today.toString(dtf),
                        today,
                        today == t.swedishTime,
                        currentDate!!)
                    sendMessageToUI(SelectionOverviewRootMessage(currentSelectedMetadate!!))
                }else {
                    // A non-empty cDate must parse as ISO text; isToday is true only when it
                    // matches today's yyyy-MM-dd string.
                    val parsedDate = LocalDateTime.parse(cDate)
                    currentSelectedMetadate = SelectionOverviewMetadata(cDate,
                        parsedDate,
                        cDate == today.toString(dtf),
                        currentDate!!)
                    sendMessageToUI(SelectionOverviewRootMessage(currentSelectedMetadate!!))
                }
            }
    }

    fun setCurrentDate(date: LocalDateTime) {
        val dtf = DateTimeFormat.forPattern("yyyy-MM-dd")
        // Without a stored today the selection becomes null. isToday compares yyyy-MM-dd text, so
        // time of day is ignored.
        currentSelectedMetadate = currentDate?.let { today -> SelectionOverviewMetadata(date.toString(dtf),
            date,
            today.toString(dtf) == date.toString(dtf),
            today) }
    }

    fun getCurrentDate(): SelectionOverviewMetadata? {
        return currentSelectedMetadate
    }

    companion object {
        fun getInstance(
            bus: RxBus,
            stcAPI: StcAPI,
            spManager: SharedPrefManager
        ): SelectionOverviewRootPresenter {
            // Later calls ignore their arguments and return the first instance.
            if (INSTANCE == null)
                INSTANCE = SelectionOverviewRootPresenter(bus, stcAPI, spManager)

            return INSTANCE!!
        }

        private var INSTANCE: SelectionOverviewRootPresenter? = null
    }

    override fun destroy() {
        // Clears the singleton, so the next getInstance builds a fresh presenter with no stored
        // dates.
        INSTANCE = null
    }
}
