/*
 * Presenter for the booking week view that keeps the list of booking detail rows, backed by the
 * local database. One shared instance is created on the first request and lives until destroy
 * clears it, so later getInstance calls return it with its original dependencies. At construction
 * it subscribes to the bus on the main thread and forwards every UpdateNewNotificationMessage to
 * the UI as a BookingMessage of type 12. Reading the detail list seeds and stores defaults when
 * the table is empty, and every save also sends the UI a type 17 message.
 */
package se.melvaren.stc.android.booking.calendar.weekview

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.ArrayList

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.booking.BookingMessage
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableBookingDetails
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.notification.NotificationRootPresenter
import se.melvaren.stc.android.notification.new_.UpdateNewNotificationMessage

class BookingWeekPresenter private constructor(
        private val bus: RxBus,
        private val api: StcAPI,
        private val spManager: SharedPrefManager,
        private val database: STCDatabase
) : BasePresenter<BookingMessage>(bus) {
    private var disposable: CompositeDisposable? = null
    /**
     * Cache of the last rows read or seeded. Each getBookingDetailsList call replaces it with a
     * fresh copy.
     */
    private var bookingDetailsList: ArrayList<TableBookingDetails> = ArrayList()
    private var  messageSubscription: Disposable?
    private var rootPresenter: NotificationRootPresenter?

    companion object {
        // destroy clears this, so the next getInstance builds a new presenter with a new bus
        // subscription.
        private var instance: BookingWeekPresenter? = null
        // The arguments are used only when no instance exists; otherwise they are ignored and the
        // existing presenter is returned.
        fun getInstance(
                bus: RxBus,
                stcAPI: StcAPI,
                spManager: SharedPrefManager,
                database: STCDatabase
        ): BookingWeekPresenter {
            if (instance == null) {
                instance = BookingWeekPresenter(bus, stcAPI, spManager, database)
            }
            return instance as BookingWeekPresenter
        }

    }

    init {
        // The subscription is kept so destroy can dispose it. Without that, a discarded presenter
        // would keep reacting to bus messages.
        messageSubscription = bus.toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { o ->
                    if (o is UpdateNewNotificationMessage) {
                        sendMessageToUI(BookingMessage(12))
                    }
                }
        rootPresenter =  NotificationRootPresenter.getInstance(bus, api, spManager)
    }

    // When nothing is stored yet, the default detail rows are created and saved.
    fun getBookingDetailsList(): ArrayList<TableBookingDetails> {
        val bookingDetailsDAO = database.bookingDetailsDAO()
        // Because of the !! operators, this throws if the DAO or its result list is null, rather
        // than yielding an empty list.
        val bookingDetailsList = bookingDetailsDAO!!.all!!

        // Copied into a new ArrayList, so adding defaults below does not touch the list the DAO
        // returned.
        this.bookingDetailsList=ArrayList(bookingDetailsList)

        // Five rows are added in this order: PIN, SUPPLIER, REFERENCE, BOOKED_BY and
        // ADDITIONAL_INFO. Each is visible and not bold, with its label read from string
        // resources.
        if (this.bookingDetailsList.isEmpty()) {
            val tableBookingDetails =
                    TableBookingDetails()
            tableBookingDetails.text = spManager.context.getString(R.string.pin)
            tableBookingDetails.id = "PIN"
            tableBookingDetails.isBold = false
            tableBookingDetails.isShow = true
            this.bookingDetailsList.add(tableBookingDetails)
            val tableBookingDetails2 =
                    TableBookingDetails()
            tableBookingDetails2.text = spManager.context.getString(R.string.supplier)
            tableBookingDetails2.id = "SUPPLIER"
            tableBookingDetails2.isBold = false
            tableBookingDetails2.isShow = true
            this.bookingDetailsList.add(tableBookingDetails2)
            val tableBookingDetails3 =
                    TableBookingDetails()
            tableBookingDetails3.text = spManager.context.getString(R.string.booking_reference)
            tableBookingDetails3.id = "REFERENCE"
            tableBookingDetails3.isBold = false
            tableBookingDetails3.isShow = true
            this.bookingDetailsList.add(tableBookingDetails3)
            val tableBookingDetails4 =
                    TableBookingDetails()
            tableBookingDetails4.text = spManager.context.getString(R.string.booked_by)
            tableBookingDetails4.id = "BOOKED_BY"
            tableBookingDetails4.isBold = false
            tableBookingDetails4.isShow = true
            this.bookingDetailsList.add(tableBookingDetails4)
            val tableBookingDetails5 =
                    TableBookingDetails()
            tableBookingDetails5.text = spManager.context.getString(R.string.addition_info)
            tableBookingDetails5.id = "ADDITIONAL_INFO"
            tableBookingDetails5.isBold = false
            tableBookingDetails5.isShow = true
            this.bookingDetailsList.add(tableBookingDetails5)
            // Saving also sends the type 17 UI message, so a read that finds the table empty
            // notifies the UI, while reads that find stored rows do not.
            saveBookingDetails(this.bookingDetailsList)
            return this.bookingDetailsList
        }
        else{
            return this.bookingDetailsList
        }

    }

    /**
     * Inserts the given rows through the DAO and then notifies the UI. It leaves the cached
     * bookingDetailsList unchanged.
     */
    fun saveBookingDetails(bookingDetails: ArrayList<TableBookingDetails>) {
        val bookingDetailsDAO = database.bookingDetailsDAO()
        bookingDetailsDAO!!.insertAll(bookingDetails)
        sendMessageToUI(BookingMessage(17))
    }

    /**
     * Disposes the bus subscription and resets the singleton. After this, getInstance hands out a
     * different object, so this one should not be reused.
     */
    override fun destroy() {
        messageSubscription?.dispose()
        instance = null
        if (disposable != null && !disposable!!.isDisposed) {
            disposable?.dispose()
        }
    }
}
