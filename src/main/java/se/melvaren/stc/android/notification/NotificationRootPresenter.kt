/*
 * Holds the selected notification day for the root screen and reports it to the UI over the bus as
 * NotificationRootMessage. fetchDates reads the current Swedish time from TimeRepo and stores it
 * as the reference for today. It then builds the first selection, and setCurrentDate replaces that
 * selection as the user navigates. A single instance is shared through getInstance, so the
 * selection survives the fragment being recreated until destroy clears it.
 */
package se.melvaren.stc.android.notification

import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat

import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.notification.overview.NotificationPresenter
import se.melvaren.stc.android.time.TimeRepo

class NotificationRootPresenter private constructor(
    bus: RxBus,
    private val stcAPI: StcAPI,
    private val spManager: SharedPrefManager
) : BasePresenter<NotificationRootMessage>(bus) {

    var containers: List<Container>? = null
    var selectedContainerId: String? = null

    /**
     * The current selection, read by the fragment through getCurrentDate. It is null until a fetch
     * succeeds or setCurrentDate runs.
     */
    private var currentSelectedMetadate: NotificationMetadata? = null




    /**
     * The time last fetched from TimeRepo, used as the reference for today. It is null before the
     * first fetch succeeds.
     */
    private var currentDate: LocalDateTime? = null

    fun fetchDates(cDate: String) {

        TimeRepo.getInstance(stcAPI, spManager).swedishTime.applySchedulers().subscribe({
            val swedishTime = it.swedishTime
            currentDate = swedishTime
            val startDate = swedishTime.minusDays(0)
            val format = startDate.toString(DateTimeFormat.forPattern("yyyy-MM-dd"))
            // With an empty string the selection is the fetched time itself, so isToday is always
            // true here.
            if (cDate.isEmpty()) {
                currentSelectedMetadate = NotificationMetadata(format, startDate, startDate  == swedishTime   )
                sendMessageToUI(NotificationRootMessage(currentSelectedMetadate!!))
            }else{
                // A date-only string parses to midnight, so isToday is true only if the fetched
                // time is exactly midnight.
                val startDate = LocalDateTime.parse(cDate)
                currentSelectedMetadate = NotificationMetadata(cDate, startDate, startDate  == swedishTime   )
                sendMessageToUI(NotificationRootMessage(currentSelectedMetadate!!))
            }
        }, { })



    }

    fun setCurrentDate(date: LocalDateTime){
        // The check compares full date-times, so a day reached by stepping one day forward and
        // then back equals currentDate again. While currentDate is null the check is always false.
        currentSelectedMetadate = NotificationMetadata(date.toString(DateTimeFormat.forPattern("yyyy-MM-dd")), date,
            currentDate == date)
    }

    fun getCurrentDate(): NotificationMetadata?{
        return currentSelectedMetadate
    }

    override fun destroy() {
        NotificationPresenter.destroyAll()
        // Clearing the instance makes the next getInstance build a new presenter with the
        // dependencies passed then.
        INSTANCE = null
    }

    companion object {
        private var INSTANCE: NotificationRootPresenter? = null

        fun getInstance(
            bus: RxBus,
            stcAPI: StcAPI,
            spManager: SharedPrefManager
        ): NotificationRootPresenter {
            // Once an instance exists, the arguments are ignored.
            if (INSTANCE == null) {
                INSTANCE = NotificationRootPresenter(bus, stcAPI, spManager)
            }
            return INSTANCE!!
        }
    }

}
