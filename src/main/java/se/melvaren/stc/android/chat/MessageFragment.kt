/*
 * Shows a paged list of push notifications filtered by category, or a list of chats, and shows
 * event details in a bottom sheet. A radio-button change resets the presenter's paging, clears
 * both adapters and asks the presenter for one category. The presenter answers through
 * handleMessage with a MessageListMessage whose integer type decides what happens: toggle
 * progress, append a sorted page, reload, show the settings dialog, open the bottom sheet or start
 * another activity. currentSelected and isLoading are shared by the scroll pager, the click router
 * and the message handler. The BottomSheetBehavior lives in the companion so that the static
 * hideBottomSheet can collapse the sheet without an instance.
 */
package se.melvaren.stc.android.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.STCProgressDialog
import se.melvaren.stc.android.booking.bottomsheet.BottomBookingDetailsFragment
import se.melvaren.stc.android.booking.bottomsheet.BottomMessageFragment
import se.melvaren.stc.android.booking.bottomsheet.ViewPagerAdapterBottomSheet
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.notification.NotificationListActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.hideKeyboard
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.NotificationType
import se.melvaren.stc.android.notification.new_.NewNotificationActivity

/**
 * Serves as the click target for both adapters; clickNotificationItem decides which adapter's item
 * was tapped from currentSelected.
 */
class MessageFragment : BaseFragment<MessagePresenter>(), MessageAdapter.ClickNotification,
    ChatAdapter.ClickNotification {


    /**
     * Adapter for every notification category except chat; the search box also refills this one.
     */
    var ad = MessageAdapter(ArrayList(), this)
    /**
     * Adapter used only while the chat radio button is selected.
     */
    var chatAd = ChatAdapter(ArrayList(), this)

    /**
     * Held as Any? and cast back to ViewPagerAdapterBottomSheet at each use; it is set only by
     * setupViewPager (the WA path), so it stays null until the first WA event is opened.
     */
    var viewPagerAdapterBottom: Any? = null

    var previousSelected: String? = null
    /**
     * null means "all", "CHAT" means chats, and any other value is the notification type string
     * sent to the presenter; the pager, the reload case, the result case and the click router all
     * read it.
     */
    var currentSelected: String? = null

    /**
     * One layout manager shared by every category; the scroll listener reads it, so it must be
     * created before that listener is added.
     */
    var mLayoutManager: LinearLayoutManager? = null
    /**
     * Set when a next page is requested and cleared when a type 6 result arrives, so that
     * scrolling does not fire repeated page requests meanwhile.
     */
    private var isLoading: Boolean = false

    /**
     * Builds the presenter from the service locator's shared objects; needs an attached context
     * and a non-null database.
     */
    override fun getPresenter(): MessagePresenter {
        val locator = ServiceLocator.getInstance(context!!)
        return MessagePresenter.getInstance(
            locator.bus,
            locator.api,
            locator.spManager,
            locator.database!!,
            locator.socketConnection
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    /**
     * A settings dialog that survived recreation is found by its tag and given a new callback, so
     * its selections still reach this fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val settingsDialog =
            fragmentManager?.findFragmentByTag(NOTIFICATION_SETTING_DIALOG) as? NotificationSettingsDialog
        settingsDialog?.onNotificationSettingSelection = MessageFragmentOnViewCreatedClosure(this)
        setUpLayout()
        initData()


    }


    /**
     * On becoming visible the list is hidden until data arrives. If "all" is not checked, checking
     * the group's first child fires the radio listener, which loads data. If it is already checked
     * that listener would not fire, so refreshData is called instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (context != null && requireView().findViewById<RadioGroup>(R.id.radioGroup) != null) {
                requireView().findViewById<RecyclerView>(R.id.rvMessages).visibility = android.view.View.GONE
                if (!requireView().findViewById<RadioButton>(R.id.all).isChecked) {
                    (requireView().findViewById<RadioGroup>(R.id.radioGroup).getChildAt(0) as RadioButton).isChecked = true
                } else {
                    refreshData()
                }

            }
        }
    }

    /**
     * Both adapters are cleared first because type 6 results append, and old items would otherwise
     * stay in the list.
     */
    private fun refreshData() {
        ad.clearList()
        chatAd.clearList()
        presenter.refreshPushNotificationList()
    }


    private fun setUpLayout() {

        mLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvMessages).adapter = ad
        requireView().findViewById<RecyclerView>(R.id.rvMessages).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

            }

            // Endless paging. With 10 children visible, a first visible position of 40 and 50
            // items, 10 + 40 >= 50 requests the next page of currentSelected. The position is -1
            // when nothing is shown, and the >= 0 check skips that case.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                val visibleItemCount = mLayoutManager!!.childCount
                val totalItemCount = mLayoutManager!!.itemCount
                val pastVisibleItems = mLayoutManager!!.findFirstVisibleItemPosition()


                if (!isLoading && visibleItemCount + pastVisibleItems >= totalItemCount) {


                    if (pastVisibleItems >= 0) {
                        isLoading = true
                        presenter.callToNextPage(currentSelected)

                    }

                }
            }
        })

        // Every change resets the presenter's page counters and empties both adapters before a new
        // request. The branches differ only in the adapter they attach and the presenter query
        // they make.
        requireView().findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener {
                // `i` is the checked button's id, which the when below compares with the layout's
                // radio ids.
                radioGroup: RadioGroup, i: Int ->
            presenter.currantPage = 0
            presenter.allPagesCount = 0
            previousSelected = currentSelected
            ad.clearList()
            chatAd.clearList()
            when (i) {
                R.id.all -> {

                    requireView().findViewById<RecyclerView>(R.id.rvMessages).adapter = ad
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).layoutManager =
                        mLayoutManager
                    presenter.getPushNotificationsAll()
                    currentSelected = null
                }
                R.id.warning -> {

                    requireView().findViewById<RecyclerView>(R.id.rvMessages).adapter = ad
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).layoutManager =
                        mLayoutManager
                    presenter.getPushNotifications("WARNING")
                    currentSelected = "WARNING"
                }
                R.id.critical -> {
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).adapter = ad
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).layoutManager =
                        mLayoutManager
                    presenter.getPushNotifications("CRITICAL")
                    currentSelected = "CRITICAL"
                }
                R.id.wa -> {
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).adapter = ad
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).layoutManager =
                        mLayoutManager
                    presenter.getPushNotifications("WANOTIFICATION")
                    currentSelected = "WANOTIFICATION"
                }
                R.id.blc -> {
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).adapter = ad
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).layoutManager =
                        mLayoutManager
                    presenter.getPushNotifications("BLCNOTIFICATION")
                    currentSelected = "BLCNOTIFICATION"
                }


                R.id.chat -> {
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).adapter = chatAd
                    requireView().findViewById<RecyclerView>(R.id.rvMessages).layoutManager =
                        mLayoutManager
                    presenter.getChats()
                    currentSelected = "CHAT"
                }


            }
        }
        // Hides the soft keyboard before the settings dialog opens. The exception is swallowed
        // because currentFocus is null when no view has focus. The dialog itself appears when the
        // type 8 message arrives.
        requireView().findViewById<ImageView>(R.id.ivSettings).setOnClickListener {
            try {
                val imm =
                    activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    activity!!.currentFocus!!.windowToken,
                    0
                )
            } catch (e: Exception) {

            }
            presenter.getPushNotificationTypes()
        }

        // The spinner stops when a type 2 message arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swRefresh)
            .setOnRefreshListener {
                refreshData()
            }

        requireView().findViewById<EditText>(R.id.etvSearch).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Each keystroke rebuilds the notification list from the presenter's cached
            // allMessages through filterSR, with no new request. The chat adapter is not touched.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                ad.clearList()
                val serviceRequestMessages = presenter.allMessages
                val listSR = presenter.filterSR(serviceRequestMessages, s.toString())

                ad.addAll(listSR)


                ad.notifyDataSetChanged()
            }

            override fun afterTextChanged(s: Editable) {
            }

        })

        // Stored in the companion, so each new view replaces the behaviour that hideBottomSheet
        // acts on.
        bottomSheetBehaviour =
            BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.bottomSheet))
        bottomSheetBehaviour.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                hideKeyboard(App.mCurrentActivity)
            }

            // Expanded points the arrow up and shows the "slide down" hint; collapsed does the
            // opposite. Both states resize the main content to the sheet's new position.
            override fun onStateChanged(view: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        requireView().findViewById<ImageView>(R.id.ivBottomArrow).rotation = 0f
                        requireView().findViewById<TextView>(R.id.tvSlideText)
                            .setText(R.string.slide_down)
                        adjustMainContentSize()
                    }

                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        // Page 1 of the WA pager is the message page; it is disconnected when the
                        // sheet closes. The adapter exists only after a WA event has been opened.
                        if (viewPagerAdapterBottom != null) {
                            val bottomMessageFragment =
                                (viewPagerAdapterBottom as ViewPagerAdapterBottomSheet).getFragment(
                                    1
                                ) as BottomMessageFragment
                            bottomMessageFragment.disconnect()
                        }
                        requireView().findViewById<ImageView>(R.id.ivBottomArrow).rotation =
                            180f
                        requireView().findViewById<TextView>(R.id.tvSlideText)
                            .setText(R.string.slide_up)
                        adjustMainContentSize()
                    }
                }
            }
        })

    }

    /**
     * Subscribes or unsubscribes according to the type's flag; isSubscribed must be set or this
     * throws.
     */
    internal fun onSettingSelected(type: NotificationType) {
        if (type.isSubscribed!!) {
            presenter.pushNotificationSubscribe(type)
        } else {
            presenter.pushNotificationUnSubscribe(type)
        }
    }

    /**
     * Only MessageListMessage is handled, and handleBaseMessage gets the first chance at it. Type
     * codes: 1 loading, 2 loaded, 3 login needed, 6 page data, 7 reload the current category, 8
     * notification types, 9 event for the bottom sheet, 14 actor search result, 15 chat event.
     */
    override fun handleMessage(message: Any) {
        if (message is MessageListMessage) {
            if (!handleBaseMessage(message)) {
                val listMessage = message as MessageListMessage
                when (listMessage.type) {
                    2 -> {
                        requireView().findViewById<RecyclerView>(R.id.rvMessages).visibility = android.view.View.VISIBLE
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swRefresh).isRefreshing =
                            false
                        hideProgressDialog()
                    }
                    1 -> {
                        requireView().findViewById<RecyclerView>(R.id.rvMessages).visibility =
                            android.view.View.GONE
                        showProgressDialog(R.string.requesting)
                    }
                    3 -> {
                        gotoLogin()
                    }
                    6 -> {
                        // Cleared before the try so that a failed page does not block further
                        // paging.
                        isLoading = false
                        val isChatSelected = currentSelected == "CHAT"
                        try {
                            if (isChatSelected) {

                                // Results are sorted newest first and appended to what is already
                                // shown. A missing list throws at !!, and the empty catch below
                                // swallows it.
                                chatAd.addAll((message as MessageListMessage).chatList!!.sortedWith(ResponseNewestFirst()))

                                chatAd.notifyDataSetChanged()
                                // From the second page on, the list is nudged down 50 px after
                                // appending.
                                if (presenter.currantPage > 1) {

                                    requireView().findViewById<RecyclerView>(R.id.rvMessages)
                                        .scrollBy(0, 50)
                                }
                            } else {

                                ad.addAll((message as MessageListMessage).messageList!!.sortedWith(ResponseDataNewestFirst()))

                                ad.notifyDataSetChanged()
                                if (presenter.currantPage > 1) {

                                    requireView().findViewById<RecyclerView>(R.id.rvMessages)
                                        .scrollBy(0, 50)
                                }
                            }

                        } catch (e: Exception) {

                        }

                    }
                    // Re-requests the current category: null loads all, "CHAT" loads chats, any
                    // other value is passed to the presenter as the type.
                    7 -> {
                        if (currentSelected == null)
                            presenter.getPushNotificationsAll()
                        else if (currentSelected == "CHAT")
                            presenter.getChats()
                        else
                            presenter.getPushNotifications(currentSelected!!)
                    }
                    8 -> {
                        val settingsDialog =
                            NotificationSettingsDialog(listMessage.pushTypeList)
                        // Shown under NOTIFICATION_SETTING_DIALOG so that onViewCreated can find
                        // it again after recreation.
                        settingsDialog.onNotificationSettingSelection = MessageFragmentOnSettingSelected(this)
                        fragmentManager?.let {
                            settingsDialog.show(
                                it,
                                NOTIFICATION_SETTING_DIALOG
                            )
                        }
                    }


                    9 -> {
                        openBottomSheet(listMessage.event!!)
                    }

                    // chatPost is an index into chatAd. That item is marked read, its channelId is
                    // copied onto the event, and its users are passed on to the chat screen.
                    15 -> {
                        val currentItem =
                            chatAd.getAll()[listMessage.chatPost!!]
                        chatAd.setRead(listMessage.chatPost!!)
                        listMessage.event!!.channelId=currentItem.channelId
                        ChatActivity.open(
                            activity!! as Activity,
                            listMessage.event!!, chatAd.list[listMessage.chatPost!!].users
                        )
                    }
                    14 -> {

                        // The quintuple's parts are all required (!!); for example an actorType of
                        // "MILKRUN" gives actorTypeInt 1.
                        val quintuple = listMessage.quintupleSearchActor
                        if (quintuple != null) {
                            val data = quintuple.fifth!!
                            // 1 = slot or milkrun, 2 = pass, 3 = BLC, 0 = other
                            val actorTypeInt =
                                if (data.actorType == TAG_SLOT || data.actorType == TAG_MILKRUN) 1
                                else if (data.actorType == TAG_PASS) 2
                                else if (data.actorType == TAG_BLC) 3
                                else 0

                            NewNotificationActivity.open(
                                activity!! as Activity,
                                quintuple.third!!,
                                quintuple.first!!,
                                quintuple.second!!,
                                quintuple.fourth!!, true, actorTypeInt, quintuple.fifth!!
                            )
                        }


                    }
                }
            }
        }
    }

    /**
     * finishAffinity closes the task's activities, and then the access-key screen is started.
     */
    private fun gotoLogin() {
        activity?.finishAffinity()
        startActivity(Intent(activity, AccessKeyActivity::class.java))

    }

    // Opens the notification list for all-day notifications, otherwise fills and toggles the bottom sheet
    private fun openBottomSheet(event: Event) {

        // An all-day notification that is not a WA notification opens the notification list for
        // its day instead of the sheet. startTS is in seconds and is multiplied by 1000 to give
        // milliseconds for the date format.
        if (event.mAllDay && event.mIsNotification && !event.isWANotification()) {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(event.startTS * 1000)
            val actores = ActoreTypeConverter.toActorSearchList(event.objectList)
            NotificationListActivity.open(activity!! as Activity, date, actores as (ArrayList<Notification>), true)
        } else {
            if (event.isWANotification()) {
                requireView().findViewById<TabLayout>(R.id.bottomTabMessage).visibility =
                    android.view.View.VISIBLE
                setBottomData(event)

            } else {
                requireView().findViewById<TabLayout>(R.id.bottomTabMessage).visibility =
                    android.view.View.GONE
                setBottomDataForBooking(event)
            }
            // This is a toggle, so opening an event while the sheet is already expanded collapses
            // it.
            toggleBottomContainer()
        }
        // Tapping the sheet header collapses it through hideBottomSheet.
        requireView().findViewById<LinearLayout>(R.id.llBottomSheetTop).setOnClickListener {
            hideBottomSheet()
        }
    }


    private fun toggleBottomContainer() {

        bottomSheetBehaviour.state =
            if (bottomSheetBehaviour.state == BottomSheetBehavior.STATE_EXPANDED) {
                BottomSheetBehavior.STATE_COLLAPSED
            } else {
                BottomSheetBehavior.STATE_EXPANDED
            }

    }

    /**
     * Creates a fresh adapter on the activity's fragment manager each time. It has booking details
     * at index 0 and messages at index 1, and index 1 is the page the collapse handler casts to
     * BottomMessageFragment.
     */
    private fun setupViewPager(viewPager: ViewPager, event: Event) {

        viewPagerAdapterBottom =
            ViewPagerAdapterBottomSheet(activity!!.supportFragmentManager)
        (viewPagerAdapterBottom as ViewPagerAdapterBottomSheet).removeFragment()
        (viewPagerAdapterBottom as ViewPagerAdapterBottomSheet).addFragment(
            BottomBookingDetailsFragment.newInstance(event, true),
            getString(R.string.booking_details)
        )
        (viewPagerAdapterBottom as ViewPagerAdapterBottomSheet).addFragment(
            BottomMessageFragment.newInstance(event), getString(R.string.message)
        )
        viewPager.adapter = viewPagerAdapterBottom as ViewPagerAdapterBottomSheet
        (viewPagerAdapterBottom as ViewPagerAdapterBottomSheet).notifyDataSetChanged()
    }


    /**
     * Builds the two-tab WA sheet. The selected tab gets a background colour from the event status
     * ("A_Proposed" through "D_Denied") and black text; any other status keeps the old background.
     * An unselected tab goes back to colorPrimary with white text.
     */
    private fun setBottomData(event: Event) {
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage)

            .setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab2: TabLayout.Tab?) {
                    if (event.isWANotification()) {
                        when (event.status) {
                            "A_Proposed" -> {
                                tab2!!.view.setBackgroundResource(R.color.proposed)
                            }
                            "B_Expected" -> {
                                tab2!!.view.setBackgroundResource(R.color.expected)
                            }
                            "C_Confirmed" -> {
                                tab2!!.view.setBackgroundResource(R.color.confirmed)
                            }
                            "D_Denied" -> {
                                tab2!!.view.setBackgroundResource(R.color.denied)
                            }
                        }
                    }
                    // tabText exists only after the custom view is set further down, so this check
                    // skips tabs that are selected before then.
                    if (requireView().findViewById<TabLayout>(R.id.bottomTabMessage)
                            .getTabAt(tab2!!.position)!!.view.findViewById<TextView>(R.id.tabText) != null
                    ) {
                        requireView().findViewById<TabLayout>(R.id.bottomTabMessage)
                            .getTabAt(tab2.position)!!.view.findViewById<TextView>(R.id.tabText)
                            .setTextColor(Color.BLACK)
                    }


                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab!!.view.setBackgroundResource(R.color.colorPrimary)
                    requireView().findViewById<TabLayout>(R.id.bottomTabMessage)
                        .getTabAt(tab.position)!!.view.findViewById<TextView>(R.id.tabText)
                        .setTextColor(Color.WHITE)

                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }
            })

        // The static current event is set on both fragment classes before the pager is built.
        BottomBookingDetailsFragment.currentEvent = event
        BottomMessageFragment.setCurrentEvent(event)
        setupViewPager(
            requireView().findViewById(R.id.bottomViewPagerMessage),
            event
        )
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage)
            .setupWithViewPager(requireView().findViewById(R.id.bottomViewPagerMessage))
        // Custom tab views are set after setupWithViewPager, which builds the tabs these views are
        // placed on.
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(0)!!
            .setCustomView(R.layout.layout_custom_tab_view)
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(1)!!
            .setCustomView(R.layout.layout_custom_tab_view)
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(0)!!.view
            .findViewById<TextView>(R.id.tabText).text = getString(R.string.booking_details)
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(1)!!.view
            .findViewById<TextView>(R.id.tabText).text = getString(R.string.message)

        // The badge shows only for a positive unread count. For example, a count of 3 shows "3",
        // while 0 or null hides it.
        if (event.unReadCount != null) {
            if (event.unReadCount!!.toInt() > 0) {
                requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(1)!!.view
                    .findViewById<TextView>(R.id.tabBadge).visibility = View.VISIBLE
                requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(1)!!.view
                    .findViewById<TextView>(R.id.tabBadge).text = event.unReadCount.toString()
            } else {
                requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(1)!!.view
                    .findViewById<TextView>(R.id.tabBadge).visibility = View.GONE
            }
        } else {
            requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(1)!!.view
                .findViewById<TextView>(R.id.tabBadge).visibility = View.GONE
        }
        // The starting colours match what the listener applies to selected and unselected tabs,
        // with tab 0 as the selected one.
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(0)!!.view
            .findViewById<TextView>(R.id.tabText)
            .setTextColor(Color.BLACK)
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(1)!!.view
            .findViewById<TextView>(R.id.tabText)
            .setTextColor(Color.WHITE)
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(1)!!.view.setBackgroundResource(R.color.colorPrimary)
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage).getTabAt(0)!!.select()
    }

    private fun initData() {
    }

    /**
     * Booking events get a single page in a local adapter. That adapter is not stored in
     * viewPagerAdapterBottom, and its tab strip is hidden by the caller.
     */
    private fun setupViewPagerForBooking(viewPager: ViewPager, event: Event) {

        val bookingAdapter =
            ViewPagerAdapterBottomSheet(activity!!.supportFragmentManager)
        bookingAdapter.removeFragment()
        bookingAdapter.addFragment(
            BottomBookingDetailsFragment.newInstance(event, true),
            "BOOKING DETAILS"
        )
        viewPager.adapter = bookingAdapter
        bookingAdapter.notifyDataSetChanged()

    }

    private fun setBottomDataForBooking(event: Event) {
        BottomBookingDetailsFragment.currentEvent = event
        BottomMessageFragment.setCurrentEvent(event)
        setupViewPagerForBooking(
            requireView().findViewById(R.id.bottomViewPagerMessage),
            event
        )
        requireView().findViewById<TabLayout>(R.id.bottomTabMessage)
            .setupWithViewPager(requireView().findViewById(R.id.bottomViewPagerMessage))

    }

    /**
     * Makes the main content end at the top of the bottom view, so the content sits above the
     * sheet area; the bottom view must exist (!!).
     */
    private fun adjustMainContentSize() {
        val params =
            requireView().findViewById<ConstraintLayout>(R.id.mainContent)?.layoutParams
        params?.let {
            it.height = requireView().findViewById<LinearLayout>(R.id.bottom)?.top!!
        }
        requireView().findViewById<ConstraintLayout>(R.id.mainContent)?.layoutParams = params

    }


    /**
     * Non-cancelable, and shown under the "stc_progress" tag that hideProgressDialog looks up;
     * needs a fragment manager.
     */
    private fun showProgressDialog(resId: Int) {
        val progress = STCProgressDialog.newInstance(resId)
        progress.isCancelable = false
        progress.show(fragmentManager!!, "stc_progress")
    }

    private fun hideProgressDialog() {
        // Does nothing if no progress dialog is showing.
        val progress = fragmentManager?.findFragmentByTag("stc_progress") as? STCProgressDialog
        progress?.dismiss()
    }

    /**
     * In chat mode the tapped chat's data is sent to getWA with true and the position. Otherwise
     * the item's shortCode chooses the request: "WA", "SLOT"/"TENTATIVE" or "BLC". Any other code
     * is ignored.
     */
    override fun clickNotificationItem(position: Int) {


        if (currentSelected == "CHAT") {


            presenter.getWA(chatAd.getAll()[position].data!!, true, position)

        } else {

            println(ad.getAll()[position].shortCode)


            when (ad.getAll()[position].shortCode) {
                "WA" -> {
                    presenter.getWA(ad.getAll()[position].data!!, false)

                }

                TAG_SLOT, "TENTATIVE" -> {
                    presenter.getActor(ad.getAll()[position].data!!)

                }

                TAG_BLC -> {
                    presenter.getBLC(ad.getAll()[position].data!!)

                }
            }
        }

    }

    companion object {

        /**
         * Actor-type and short-code strings that the type 14 mapping and the click router compare
         * against.
         */
        private val TAG_SLOT = "SLOT"
        private val TAG_PASS = "PASS"
        private val TAG_BLC = "BLC"
        private val TAG_MILKRUN = "MILKRUN"

        const val NOTIFICATION_SETTING_DIALOG = "notification_setting_dialog"

        @JvmStatic
        fun newInstance(): MessageFragment {
            return MessageFragment()
        }

        /**
         * Static so that hideBottomSheet can reach the sheet of the most recently created view.
         */
        private lateinit var bottomSheetBehaviour: BottomSheetBehavior<LinearLayout>

        /**
         * Schedules a keyboard hide 800 ms later on the calling thread's looper. Returns false
         * when it collapsed an expanded sheet, and true when there was nothing to collapse or no
         * sheet had been set up.
         */
        fun hideBottomSheet(): Boolean {

            Handler().postDelayed({
                hideKeyboard(App.mCurrentActivity)
            }, 800)

            if (this::bottomSheetBehaviour.isInitialized && bottomSheetBehaviour.state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                return false
            }
            return true
        }
    }
}
