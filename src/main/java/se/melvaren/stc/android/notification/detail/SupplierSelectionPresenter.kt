/*
 * Drives a supplier-selection screen by turning user actions and network results into
 * SupplierSelectionMessage values posted through sendMessageToUI. requestSuppliers loads the list
 * through SupplierRepo once and keeps it in memory. onAddSupplier posts a new supplier and then
 * forces a reload. handleError maps failures to toasts or to a login-required message. One shared
 * instance lives in the companion until destroy clears it.
 */
package se.melvaren.stc.android.notification.detail

import io.reactivex.Observable

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Supplier

/**
 * These negative codes go as the first SupplierSelectionMessage argument for toast and progress
 * messages, apart from the positive codes 1, 2 and 3 used further down.
 */
const val SHOW_PROGRESS                 = -1
const val HIDE_PROGRESS                 = -2
const val SHOW_TOAST                    = -3

class SupplierSelectionPresenter private constructor (
        bus: RxBus,
        private val api: StcAPI,
        private val spManager: SharedPrefManager,
        private val destinationContainerId: String,
        private val containerId: String
) : BasePresenter<SupplierSelectionMessage>(bus) {

    /**
     * Stops loads from overlapping: it is set before the call starts and cleared in both the
     * success and the error callback.
     */
    private var isRequesting = false
    /**
     * Holds the result of the last successful load; null means the next requestSuppliers call goes
     * to the network.
     */
    private var suppliers: List<Supplier>? = null

    companion object {

        private var instance: SupplierSelectionPresenter? = null

        fun getInstance(
                bus: RxBus,
                api: StcAPI,
                spManager: SharedPrefManager,
                destinationContainerId: String,
                containerId: String
        ): SupplierSelectionPresenter {
            // Only the first call builds the presenter. Later calls return that same object and
            // ignore their arguments until destroy resets instance.
            var inst = instance
            if (inst == null) {
                inst = SupplierSelectionPresenter(bus, api, spManager, destinationContainerId, containerId)
                instance = inst
            }
            return inst
        }

    }

    fun requestSuppliers() {

        // A call made while a load is running returns without sending anything; the running load
        // posts the list when it ends.
        if(isRequesting)
            return

        // With a cached list the loader is hidden and the list is resent at once, with no network
        // call.
        if(suppliers != null) {
            hideLoader()
            sendMessageToUI(SupplierSelectionMessage(suppliers!!))
            return
        }

        isRequesting = true

        showLoader()

        SupplierRepo
            .getInstance(api, spManager, destinationContainerId)
            .getSuppliers()
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe({

                isRequesting = false
                suppliers = it

                hideLoader()
                sendMessageToUI(SupplierSelectionMessage(suppliers!!))

            }, { error ->

                isRequesting = false

                hideLoader()
                handleError(error.type())

            })

    }

    fun onSupplierSelected(supplier: Supplier?) {
        supplier?.let {
            sendMessageToUI(SupplierSelectionMessage(it.supplierID, it.supplierName))
        } ?: run {
            showToast(R.string.must_select_supplier)
        }
    }

    fun onAddSupplier(supplierName: String) {
        if (supplierName.isNotEmpty()) {
            showProgress(R.string.adding_supplier)
            // defer reads spManager.userToken when the chain is subscribed, not when it is built,
            // so each subscription uses the token stored at that moment. The Completable from
            // addSupplier is followed by just("Success") so the chain emits an item for the
            // success callback.
            Observable
                    .defer { Observable.just(spManager.userToken) }
                    .flatMap { token ->
                        api.addSupplier(token, destinationContainerId, supplierName, containerId)
                                .andThen(Observable.just("Success"))
                    }
                    .applyTokenRefreshForUser(api, spManager)
                    .applySchedulers()
                    .subscribe({
                        hideProgress()
                        // Clearing suppliers makes requestSuppliers skip its cached branch and
                        // fetch again, so the reload can include the newly added supplier.
                        suppliers = null
                        SupplierRepo.destroy()
                        requestSuppliers()
                    }, { error ->
                        hideProgress()
                        handleError(error.type())
                    })
        } else {
            showToast(R.string.must_enter_supplier)
        }
    }

    private fun handleError(error: Error) {
        // Both auth failures lead to the same login-required path; every other error except a
        // network error gets the generic toast.
        when (error) {
            Error.NETWORK_ERROR       -> showToast(R.string.network_error)
            Error.UNAUTHORIZED        -> notifyLoginRequired()
            Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else                      -> showToast(R.string.something_went_wrong)
        }
    }

    private fun notifyLoginRequired() {
        // Stored preferences are cleared before the UI is told, so anything reacting to message 3
        // runs after the clear.
        spManager.clear()
        sendMessageToUI(SupplierSelectionMessage(3))
    }

    private fun showLoader() = sendMessageToUI(SupplierSelectionMessage(1))

    private fun hideLoader() = sendMessageToUI(SupplierSelectionMessage(2))

    private fun showToast(resId: Int) = sendMessageToUI(SupplierSelectionMessage(SHOW_TOAST, resId))

    private fun showProgress(resId: Int) = sendMessageToUI(SupplierSelectionMessage(SHOW_PROGRESS, resId))

    private fun hideProgress() = sendMessageToUI(SupplierSelectionMessage(HIDE_PROGRESS))

    /**
     * Only drops the shared reference, so the next getInstance builds a fresh presenter from its
     * new arguments.
     */
    override fun destroy() {
        instance = null
    }

}
