/*
 * Hosts a tabbed pager whose pages come from page-type lists the presenter sends as
 * BLCUserTabMessage objects through handleMessage. On create it rebuilds the default locale from
 * its language code and applies it to the resources, then inflates the layout. If the launching
 * intent carries both "data" and "type" extras, it asks the presenter to load a WA, BLC or actor
 * record. Later messages toggle the retry button and progress bar, build or refresh the pager
 * adapter, show a non-cancelable access dialog that leads to the access-key screen, or jump to the
 * booking tab. The pageTypes copy and notificationScreenPosition set by updatePages are read
 * afterwards by paging, search-icon visibility and back handling.
 */
package se.melvaren.stc.android.route

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import java.util.ArrayList
import java.util.Locale
import kotlin.Pair
import org.joda.time.DateTime
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.booking.calendar.weekview.fragment.WeekFragmentsHolder
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.code.STCViewPager
import se.melvaren.stc.android.code.SlidingTabLayout
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.location.LocationFixService

class BLCUserTabActivity : TimeBaseActivity<BLCUserTabPresenter>(), STCDialog.STCDialogListener {


    companion object {
        /**
         * Used both to show the access dialog and to find it again in the fragment manager, so its
         * listener can be reattached after recreation.
         */
        const val NO_ACCESS_DIALOG_TAG = "no_access_dialog"

        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, BLCUserTabActivity::class.java))
        }
    }

    /**
     * Last list applied by updatePages; each pair is a page type and a flag, and a pair's index
     * here is taken as its pager position by goToBookingCalendar and onBackPressed.
     */
    private var pageTypes: ArrayList<Pair<PageType, Boolean>> = arrayListOf()
    /**
     * Stays null until the first UPDATE_PAGES message; the retry and progress messages only show
     * their views while it is still null.
     */
    private var adapter: BLCUserTabPagerAdapter? = null
    /**
     * Pager position of the Notifications page, or -1 when the list has none; onPageSelected shows
     * the search icon only at this position.
     */
    private var notificationScreenPosition = -1

    override fun getPresenter() = ServiceLocator.getInstance(this).let {
        BLCUserTabPresenter.getInstance(
            it.bus,
            it.api,
            it.spManager,
            it.database!!
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Only the language code is kept, so any country or variant of the default locale is
        // dropped before the configuration is applied to the base context's resources.
        Locale.getDefault().language.toString().let {

            val mLocale = Locale(it)

          Locale.setDefault(mLocale)

        val config: Configuration = Configuration()
       config.locale = mLocale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

        }

        setContentView(R.layout.activity_blc_user_tab)
        (supportFragmentManager.findFragmentByTag(NO_ACCESS_DIALOG_TAG) as? STCDialog)?.listener = this
        setupLayout()
        // Both extras must be present; a missing extra or an unrecognised type loads nothing.
        val data = if (intent.hasExtra("data")) intent.getStringExtra("data") else null
        data?.let { data ->
            val type = if (intent.hasExtra("type")) intent.getStringExtra("type") else null
            // "TENTATIVE" and "SLOT" share the actor lookup; getWA is passed false as its second
            // argument.
            type?.let { type ->
                when (type) {
                    "WA" -> presenter.getWA(data, false)
                    "BLC" -> presenter.getBLC(data)
                    "TENTATIVE","SLOT" -> presenter.getActor(data)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on first creation.
        LocationFixService.startLocationService(this, true)
    }

    override fun swedishTimeUpdate(timeString: String) {

            findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).setText(

                getString(
                    R.string.swedish_time_placeholder,
                    timeString
                )

                )

    }

    private fun setupLayout(){
        findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).visibility =  View.GONE

        findViewById<STCViewPager>(R.id.blcUserRootPager).let {
            // Keeps up to four pages on each side of the current one alive when the selected page
            // changes.
            it.offscreenPageLimit = 4
            // Swiping between pages is turned off on the pager itself.
            it.setAllowSwipe(false)
        }
        findViewById<SlidingTabLayout>(R.id.tabs).let {
            it.setDistributeEvenly(true)
            it.setCustomTabView(R.layout.tab_img_layout,R.id.tab_name_img)
            it.setCustomTabColorizer(object :SlidingTabLayout.TabColorizer{
                override fun getIndicatorColor(position: Int): Int {
                    // Returns the same green indicator for every tab, whatever the position.
                    return ContextCompat.getColor(this@BLCUserTabActivity, R.color.green)
                }
            })
        }

        findViewById<Button>(R.id.btnBLCRetry).setOnClickListener {
            // Hidden before the check starts, so it cannot be tapped again until a
            // SHOW_RETRY_IF_NECESSARY message shows it.
            findViewById<Button>(R.id.btnBLCRetry).visibility = View.GONE
            presenter.checkBLCStatus()
        }

        findViewById<STCViewPager>(R.id.blcUserRootPager).addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // With notificationScreenPosition at -1 no position matches, so the icon stays
                // hidden.
                findViewById<ImageView>(R.id.ivSearch).visibility = if (position == notificationScreenPosition) View.VISIBLE else View.GONE
            }

        })

        findViewById<ImageView>(R.id.ivSearch).setOnClickListener {
            presenter.searchClicked()
        }
    }

    override fun handleMessage(message: Any) {
        if (message is BLCUserTabMessage) {
            // Base messages are handled first; this switch only runs when handleBaseMessage
            // returns false.
            if (!handleBaseMessage(message)) {
                when (message.type) {
                    BLCUserTabMessage.GO_TO_LOGIN -> {
                        gotoLogin()
                    }
                    BLCUserTabMessage.SHOW_RETRY_IF_NECESSARY -> {
                        // Once an adapter exists the retry button stays hidden, so the current
                        // tabs remain on screen.
                        if (adapter == null) {
                            findViewById<Button>(R.id.btnBLCRetry).visibility = View.VISIBLE
                        }
                    }
                    BLCUserTabMessage.SHOW_PROGRESS_IF_NECESSARY -> {
                        if (adapter == null) {
                            findViewById<ProgressBar>(R.id.blcProgress).visibility = View.VISIBLE
                        }
                    }
                    BLCUserTabMessage.HIDE_PROGRESS -> {
                        findViewById<ProgressBar>(R.id.blcProgress).visibility = View.GONE
                    }
                    BLCUserTabMessage.UPDATE_PAGES -> {
                        message.pageTypes?.let {
                            updatePages(it,message.isDebug)
                        }
                    }
                    BLCUserTabMessage.SHOW_UNAUTHORISED_ACCESS_DIALOG -> {
                        message.dialogDescriptor?.let {
                            showDialog(it, NO_ACCESS_DIALOG_TAG)
                        }
                    }
                    BLCUserTabMessage.GO_TO_BOOKING ->{
                        message.event?.let {
                            goToBookingCalendar(it)
                        }
                    }
                }
            }
        }
    }

    private fun updatePages(pageTypes : List<Pair<PageType,Boolean>> , isDebug : Boolean ?){

        // Prefers the enabled Notifications entry and falls back to the disabled one; indexOf
        // gives -1 when neither exists. Example: [(Booking,true),(Notifications,false)] gives 1.
        if(pageTypes.contains(Pair(PageType.Notifications,true))){
            notificationScreenPosition = pageTypes.indexOf(Pair(PageType.Notifications,true))
        }else{
            notificationScreenPosition = pageTypes.indexOf(Pair(PageType.Notifications,false))
        }

        if (adapter != null) {
            // The pages are rebuilt only when the list differs; list equality compares the pairs
            // element by element, so the same types with one flipped flag count as a change.
            val update =
                adapter!!.types != null && adapter!!.types != pageTypes
                if (update) {
                    adapter?.types = pageTypes
                    // notifyChangeInPosition(1) runs before notifyDataSetChanged, and the tab
                    // strip is then rebound to the pager.
                    adapter?.notifyChangeInPosition(1)
                    adapter?.notifyDataSetChanged()
                    findViewById<SlidingTabLayout>(R.id.tabs).setViewPager(findViewById<STCViewPager>(R.id.blcUserRootPager) as ViewPager?)
                }
        } else {
            // isDebug is forced non-null here; only this first build uses it, and later updates
            // ignore it.
            adapter = BLCUserTabPagerAdapter(this, pageTypes, supportFragmentManager,isDebug!!)
            findViewById<STCViewPager>(R.id.blcUserRootPager).adapter = adapter
            findViewById<SlidingTabLayout>(R.id.tabs).setViewPager(findViewById<STCViewPager>(R.id.blcUserRootPager) as ViewPager?)
        }
        // Stores a copy, so later changes to the list passed in do not alter this state.
        this.pageTypes = ArrayList(pageTypes)
    }

    private fun showDialog(descriptor : DialogDescriptor , tag : String){
        val dialog = STCDialog.newInstance(descriptor)
        dialog.listener = this
        // The dialog cannot be dismissed without a button press; only the positive button under
        // the no-access tag triggers anything.
        dialog.isCancelable = false
        dialog.show(supportFragmentManager,tag)
    }

    override fun onNegativeClicked(tag: String?) {
    }

    override fun onPositiveClicked(tag: String?) {
        when(tag){
            NO_ACCESS_DIALOG_TAG -> {
                gotoLogin()
            }
        }
    }

    private fun gotoLogin() {

            startActivity(Intent(this, AccessKeyActivity::class.java))

        // finishAffinity closes this activity and those below it in the task, leaving the
        // access-key screen.
        finishAffinity()
    }

    fun goToBookingCalendar(currentEvent: Event?,fromhere : Boolean = false){
        // Acts only when an enabled Booking page is present; otherwise the call does nothing.
        if(pageTypes.contains(Pair(PageType.Booking,true))){
            WeekFragmentsHolder.INSTANCE!!.changeToCalendarView()

            // currentEvent and its unloadingAreaId must be non-null here. When the pair's first
            // value is false, the week view is told to fetch unloading areas and is switched to
            // the container from the pair's second value.
            val containerSelected = presenter.isContainerSelected(currentEvent!!.unloadingAreaId!!)
            if(!containerSelected.first){
                WeekFragmentsHolder.INSTANCE!!.setFetchUnlaodingAreas(true)
                WeekFragmentsHolder.INSTANCE!!.setFromNotification(true)
                WeekFragmentsHolder.INSTANCE!!.presenter.setContainer(containerSelected.second!!.containerId!!,containerSelected.second!!.description!!)
            }

            // Paging and date selection wait 100 ms when fromhere is true and 1000 ms otherwise,
            // after the container switch above has been issued.
            val delay = if (fromhere) 100L else 1000L
            Handler().postDelayed({
                findViewById<STCViewPager>(R.id.blcUserRootPager).currentItem = pageTypes.indexOf(Pair(PageType.Booking,true))
                // eventStartTS is treated as seconds and multiplied by 1000 for the milliseconds
                // DateTime expects, e.g. 1700000000 becomes 1700000000000.
                val date = DateTime(currentEvent.eventStartTS * 1000)
                WeekFragmentsHolder.INSTANCE!!.dateSelected(date,true)
                WeekFragmentsHolder.INSTANCE!!.presenter.refresh(false)
            },delay)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 with RESULT_OK must carry an "event" parcelable extra, which is then
        // opened in the booking tab.
        if(requestCode == 100){
            if(resultCode == Activity.RESULT_OK){
                goToBookingCalendar(data!!.getParcelableExtra("event"))

            }
        }
    }

    override fun onBackPressed() {

        val currentPage = findViewById<STCViewPager>(R.id.blcUserRootPager).currentItem

            // On the enabled Booking page, back only reaches the default handling when
            // WeekFragmentsHolder.hideBottomSheet() returns true; otherwise the press is consumed.
            if (pageTypes.getOrNull(currentPage) == Pair(PageType.Booking, true)) {


       if(WeekFragmentsHolder.hideBottomSheet())
                super.onBackPressed()


            } else
                super.onBackPressed()
    }
}
