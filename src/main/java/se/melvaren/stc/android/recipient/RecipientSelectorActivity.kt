/*
 * Lets the user pick a recipient for an unloading area, or add a new one, and hands the choice
 * back to the calling screen as an activity result. A caller starts it through openForResult.
 * onCreate reads the extras, builds the list and search field, then asks the presenter for
 * recipients. The presenter replies by posting RecipientSelectionMessage objects to handleMessage,
 * which toggles the loading state, stores the full list or finishes with a result. Typing in the
 * search field filters the stored full list into the adapter, and when nothing matches, the
 * add-recipient form replaces the list.
 */
package se.melvaren.stc.android.recipient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_recipient_selection.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.actor.GridDividerDecoration
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator

class RecipientSelectorActivity : TimeBaseActivity<RecipientSelectionPresenter>() {

    companion object {

        /**
         * Keys the caller reads from the result Intent that recipientSelected builds.
         */
        const val RECEIVER_FULL_NAME = "receiver_full_name"
        const val RECEIVER_COMPANY = "receiver_company"
        const val RECEIVER_ID = "receiver_id"

        private const val SELECTED_RECIPIENT = "selected_recipient"
        private const val UNLOADING_AREA_ID = "unloading_area_id"

        /**
         * Both values travel as Intent extras. onCreate requires UNLOADING_AREA_ID, while a null
         * selectedRecipient just means nothing is preselected.
         */
        fun openForResult(
            activity: Activity,
            requestCOde: Int,
            unloadingAreaId: String,
            selectedRecipient: String?
        ) {
            activity.startActivityForResult(Intent(activity, RecipientSelectorActivity::class.java).apply {
                putExtra(UNLOADING_AREA_ID, unloadingAreaId)
                putExtra(SELECTED_RECIPIENT, selectedRecipient)
            }, requestCOde)
        }
    }

    private lateinit var unloadingAreaId: String
    /**
     * Full list from the last fetch. The search filter always starts from this, while the adapter
     * may hold only the matching subset.
     */
    private var recipients: List<RecipientUIModel> = emptyList()
    private lateinit var adapter: RecipientSelectorAdapter
    /**
     * Expected in the form the adapter builds when preselecting: "fullName (company)", or the bare
     * fullName when company is null.
     */
    private var previouslySelectedRecipient: String? = null

    /**
     * Reads unloadingAreaId, so it must run after onCreate assigns that lateinit field, or Kotlin
     * throws.
     */
    override fun getPresenter(): RecipientSelectionPresenter = with(ServiceLocator.getInstance(this)) {
        RecipientSelectionPresenter.getInstance(bus, api, spManager, unloadingAreaId)
    }

    override fun swedishTimeUpdate(timeString: String) {
        toolbar.findViewById<TextView>(R.id.tvCurrentTime).text = getString(R.string.swedish_time_placeholder, timeString)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the extra is missing; openForResult always supplies it.
        unloadingAreaId = intent.getStringExtra(UNLOADING_AREA_ID)!!
        previouslySelectedRecipient = intent.getStringExtra(SELECTED_RECIPIENT)
        setContentView(R.layout.activity_recipient_selection)
        setupLayout()
        // Loading starts only after setupLayout because the reply messages touch the adapter and
        // views set up there.
        presenter.requestRecipients()
    }

    private fun setupLayout() {
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        adapter = RecipientSelectorAdapter()
        toolbar.findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        rvItems.layoutManager = LinearLayoutManager(this)
        rvItems.addItemDecoration(GridDividerDecoration(getDrawable(R.drawable.light_divider)))
        rvItems.adapter = adapter
        ivClear.setOnClickListener { etRecipient.text.clear() }
        // May pass null when no row is checked or when the checked row is hidden by the current
        // filter.
        btnDone.setOnClickListener { presenter.onRecipientSelected(adapter.getSelectedRecipient()) }
        btnAdd.setOnClickListener { presenter.onAddRecipient(etRecipient.text.toString()) }
        etRecipient.addTextChangedListener(object : TextWatcher {

            // An empty query matches every name. Clearing the text, as the start-fetching message
            // does, therefore shows the whole list again, or the add form if the list is empty.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty()) {
                        ivClear.visibility = View.VISIBLE
                    } else {
                        ivClear.visibility = View.GONE
                    }
                    val filteredModelList = filter(s.toString(), recipients)
                    if (filteredModelList.isNotEmpty()) {
                        addRecipientContainer.visibility = View.GONE
                        btnDone.visibility = View.VISIBLE
                        rvItems.visibility = View.VISIBLE
                        adapter.recipients = filteredModelList
                        // Keeps the first match in view after the list shrinks or grows.
                        rvItems.scrollToPosition(0)
                    } else {
                        rvItems.visibility = View.GONE
                        btnDone.visibility = View.GONE
                        addRecipientContainer.visibility = View.VISIBLE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        refresher.setOnRefreshListener {
            // Pull-to-refresh asks the presenter for recipients again, this time with the flag
            // set.
            presenter.requestRecipients(true)
        }

    }

    // Case-insensitive match of the trimmed query against each full name
    private fun filter(queryTemp: String, oldOptions: List<RecipientUIModel>): List<RecipientUIModel> {
        // Strips leading and trailing characters up to space, control characters included.
        // Example: "  Anna " becomes "anna", which matches "Anna Berg" but not "Bo Ek"; company is
        // never searched.
        val query = queryTemp.trim { it <= ' ' }.toLowerCase()
        val newOptions = ArrayList<RecipientUIModel>()
        for (options in oldOptions) {
            val name = options.fullName.toLowerCase()
            if (name.contains(query)) {
                newOptions.add(options)
            }
        }
        return newOptions
    }

    override fun handleMessage(message: Any) {
        if (message is RecipientSelectionMessage) {
            // Only messages the base handler does not consume reach the type switch below.
            if (!handleBaseMessage(message)) {
                when (message.type) {
                    // start fetching
                    1 -> {
                        // Clearing fires the text watcher, which resets the filter before the new
                        // list arrives.
                        etRecipient.text.clear()
                        etRecipient.isEnabled = false
                        refresher.isRefreshing = true
                    }
                    // stop fetching
                    2 -> {
                        refresher.isRefreshing = false
                        etRecipient.isEnabled = true
                    }
                    // unauthorized
                    3 -> gotoLogin()
                    // recipients fetched
                    4 -> {

                        val foundRecipients = message.recipients
                        if (foundRecipients != null) {
                            recipients = foundRecipients
                            // Goes into the adapter directly, bypassing the filter, since the
                            // field was cleared when fetching started. Preselection then applies
                            // only if no row has been checked yet.
                            adapter.recipients = foundRecipients.toList()
                            adapter.setPreviouslySelectedRecipientIfNeeded(previouslySelectedRecipient)
                        }
                    }
                    // recipient added
                    5 -> {
                        val recipientFullName = message.recipientFullName
                        if (recipientFullName != null) {
                            // Returns the newly added recipient straight to the caller instead of
                            // showing it in the list.
                            recipientSelected(
                                message.recipientId,
                                recipientFullName,
                                message.recipientCompany
                            )
                        }
                    }

                }

            }
        }
    }

    private fun gotoLogin() {
        // Clears this task's activities so that Back from the access key screen does not return
        // here or to earlier screens.
        finishAffinity()
        startActivity(Intent(this, AccessKeyActivity::class.java))
    }

    private fun recipientSelected(
        recipientId: String?,
        recipientFullName: String,
        recipientCompany: String?
    ) {
        // recipientId and recipientCompany may be null, so the caller has to handle missing
        // values.
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(RECEIVER_ID, recipientId)
            putExtra(RECEIVER_FULL_NAME, recipientFullName)
            putExtra(RECEIVER_COMPANY, recipientCompany)
        })
        finish()
    }

}
