/*
 * Screen for picking a supplier for a container, launched by a fragment and answering through an
 * activity result. onCreate reads the container ids from the intent, builds the views, then asks
 * the presenter for suppliers. Presenter replies arrive as SupplierSelectionMessage objects in
 * handleMessage. DATA_LOADED stores the full list, which the search field filters locally on every
 * text change. When no entry matches, the list and done button are swapped for an add-supplier
 * panel. SUPPLIER_SELECTED returns id and name to the caller and closes the screen.
 */
package se.melvaren.stc.android.notification.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_supplier_selection.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.actor.GridDividerDecoration
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.afterTextChanged
import se.melvaren.stc.android.config.hideKeyboard
import se.melvaren.stc.android.net.model.Supplier
import se.melvaren.stc.android.notification.detail.SupplierSelectionMessage.Companion.DATA_LOADED
import se.melvaren.stc.android.notification.detail.SupplierSelectionMessage.Companion.GO_TO_LOGIN
import se.melvaren.stc.android.notification.detail.SupplierSelectionMessage.Companion.HIDE_LOADER
import se.melvaren.stc.android.notification.detail.SupplierSelectionMessage.Companion.SHOW_LOADER
import se.melvaren.stc.android.notification.detail.SupplierSelectionMessage.Companion.SUPPLIER_SELECTED

class SupplierSelectionActivity : TimeBaseActivity<SupplierSelectionPresenter>() {

    private lateinit var destinationContainerId: String
    private lateinit var containerId: String
    private lateinit var adapter: SupplierSelectorAdapter

    /**
     * The full list from the last DATA_LOADED; the search filter always starts from this, not from
     * the adapter's filtered list.
     */
    private var suppliers: List<Supplier> = mutableListOf()
    private var currentSelected: String? = null

    companion object {
        private const val DESTINATION_CONTAINER_ID = "destination_container_id"
        private const val CONTAINER_ID = "container_id"
        /**
         * Public, so callers can use the same key when reading back the current selection.
         */
        const val CURRENT_SELECTED = "current_selected"

        // result definition
        const val SUPPLIER_NAME = "supplier_name"
        const val SUPPLIER_ID = "supplier_id"

        fun openForResult(
            fragment: Fragment,
            requestCode: Int,
            destinationContainerId: String,
            containerId: String,
            currentSelected: String? = null
        ) {
            val intent = Intent(
                fragment.activity,
                SupplierSelectionActivity::class.java
            )

            intent.putExtra(
                DESTINATION_CONTAINER_ID,
                destinationContainerId
            )
            intent.putExtra(
                CONTAINER_ID,
                containerId
            )

            intent.putExtra(
                CURRENT_SELECTED,
                currentSelected
            )

            // Starting from the fragment sends the result back to that fragment's onActivityResult
            // with this requestCode.
            fragment.startActivityForResult(
                intent,
                requestCode
            )
        }
    }

    /**
     * Called each time the presenter is needed, so it depends on destinationContainerId and
     * containerId already being set in onCreate.
     */
    override fun getPresenter(): SupplierSelectionPresenter {
        val locator = ServiceLocator.getInstance(this)
        val bus = locator.bus
        val api = locator.api
        val spManager: SharedPrefManager = locator.spManager

        return SupplierSelectionPresenter.getInstance(
            bus,
            api,
            spManager,
            destinationContainerId,
            containerId
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both ids are read before any getPresenter call; the !! throws if openForResult was
        // bypassed and an extra is missing.
        destinationContainerId =
            intent.getStringExtra(DESTINATION_CONTAINER_ID)!!
        containerId = intent.getStringExtra(CONTAINER_ID)!!
        currentSelected = intent.getStringExtra(CURRENT_SELECTED)


        setContentView(R.layout.activity_supplier_selection)
        // The adapter and views must exist before requestSuppliers, since handleMessage writes
        // into them.
        setupLayout()

        getPresenter().requestSuppliers()
    }

    override fun swedishTimeUpdate(timeString: String) {
        toolbar.findViewById<TextView>(R.id.tvCurrentTime).text = getString(
            R.string.swedish_time_placeholder,
            timeString
        )
    }

    private fun setupLayout() {
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        adapter = SupplierSelectorAdapter()
        // A previous selection passed by the caller is marked before any data arrives.
        currentSelected?.let { adapter.setSelected(it) }


        // initializing back button
        toolbar.findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }

        // initializing recycler view
        rvItems.layoutManager = LinearLayoutManager(this)
        rvItems.addItemDecoration(
            GridDividerDecoration(
                getDrawable(R.drawable.light_divider),
                false
            )
        )
        rvItems.adapter = adapter

        // initializing clear button
        ivClear.setOnClickListener {
            etSupplier.text.clear()
        }

        // initializing done button
        btnDone.setOnClickListener {
            // Sends whatever the adapter has selected; the presenter decides what happens if
            // nothing is.
            getPresenter().onSupplierSelected(adapter.selectedSupplier)
        }

        // initializing add button
        btnAdd.setOnClickListener {
            // The typed text becomes the name of a new supplier; this button sits in the panel
            // shown only when nothing matches.
            getPresenter().onAddSupplier(etSupplier.text.toString())
        }

        // edit text change listener
        etSupplier.afterTextChanged {
            if (it.isNotEmpty()) ivClear.visibility = View.VISIBLE
            else ivClear.visibility = View.GONE

            val filteredList = filter(
                it,
                suppliers
            )

            // An empty query gives every supplier, since every name contains "". An empty supplier
            // list, or a query like "zzz" matching nothing, shows the add panel instead.
            if (filteredList.isNotEmpty()) {
                addSupplierContainer.visibility = View.GONE
                btnDone.visibility = View.VISIBLE
                rvItems.visibility = View.VISIBLE
                adapter.suppliers = filteredList

                // Keeps the best matches visible after the list shrinks.
                rvItems.scrollToPosition(0)
            } else {
                rvItems.visibility = View.GONE
                btnDone.visibility = View.GONE
                addSupplierContainer.visibility = View.VISIBLE
            }
        }

        // initializing refresher
        refresher.setOnRefreshListener {
            getPresenter().requestSuppliers()
        }
    }

    private fun filter(query: String, suppliers: List<Supplier>): List<Supplier> {
        // The trim drops spaces and control characters, then matching is case-insensitive using
        // the default locale. For example, " Ab " becomes "ab" and matches "Cabin".
        val trimmedQuery = query.trim { it <= ' ' }.toLowerCase()
        val result = mutableListOf<Supplier>()
        suppliers.forEach {
            // Substring match anywhere in the name, keeping the original order of suppliers.
            if (it.supplierName.toLowerCase().contains(trimmedQuery)) result.add(it)
        }
        return result
    }

    override fun handleMessage(message: Any) {
        // Other message types on the bus are ignored; shared base messages are handled first.
        if (message !is SupplierSelectionMessage) return
        if (handleBaseMessage(message)) return

        when (message.type) {
            SHOW_LOADER -> {
                // Clearing the text also fires afterTextChanged, so the list resets to all loaded
                // suppliers; the field stays disabled until HIDE_LOADER.
                etSupplier.text.clear()
                etSupplier.isEnabled = false
                refresher.isRefreshing = true
            }

            HIDE_LOADER -> {
                refresher.isRefreshing = false
                etSupplier.isEnabled = true
            }

            GO_TO_LOGIN -> gotoLogin()

            DATA_LOADED -> {
                message.suppliers?.let {
                    // Keeping the full list here lets later searches filter from it.
                    suppliers = it
                    adapter.suppliers = it }
            }

            SUPPLIER_SELECTED -> {
                // A message without a name is ignored; a null id is passed on as is.
                message.supplierName?.let {
                    supplierSelected(
                        message.supplierId,
                        it
                    )
                }
            }
        }
    }

    private fun gotoLogin() {
        // Finishes this activity and those below it in the task, so back does not return to them
        // after login.
        finishAffinity()
        startActivity(
            Intent(
                this,
                AccessKeyActivity::class.java
            )
        )
    }

    private fun supplierSelected(id: String?, name: String) {
        hideKeyboard(this)
        val intent = Intent()
        intent.putExtra(
            SUPPLIER_ID,
            id
        )
        intent.putExtra(
            SUPPLIER_NAME,
            name
        )
        // The caller reads SUPPLIER_ID, which may be null, and SUPPLIER_NAME from this intent.
        setResult(
            Activity.RESULT_OK,
            intent
        )
        finish()
    }
}
