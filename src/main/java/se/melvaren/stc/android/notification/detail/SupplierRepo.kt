/*
 * Fetches a container's supplier list from the API and keeps one repository per container id.
 * getSuppliers reads the user token when subscribed, requests suppliers for that container, copies
 * them into a new list held in suppliers, and tags each entry with a random internalID.
 */
package se.melvaren.stc.android.notification.detail

import io.reactivex.Observable
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Supplier
import java.util.UUID

class SupplierRepo private constructor(
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val containerId: String
) {
    private var suppliers: MutableList<Supplier>? = null

    fun getSuppliers(): Observable<List<Supplier>> {
        suppliers?.let {
            Observable.just(it)
        }
        // defer reads spManager.userToken at subscription time, so each subscription uses the
        // current token.
        return Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->
                api.getSuppliers(token, containerId)
            }.flatMap {
                val result = ArrayList<Supplier>(
                    it
                )
                suppliers = result
                // This runs on every fetch, so the same supplier gets a different internalID after
                // each reload.
                result.forEach { item -> item.internalID = UUID.randomUUID().toString() }
                Observable.just(result)
            }
    }

    companion object {
        private var instance: SupplierRepo? = null

        fun getInstance(
            api: StcAPI,
            spManager: SharedPrefManager,
            containerId: String
        ): SupplierRepo {
            // With no instance yet, instance?.containerId is null and never equals the non-null
            // argument. So the first call, or a call for container "B" after "A", drops the old
            // repository and builds a new one.
            if (containerId != instance?.containerId) {
                instance = null
            }

            return instance ?: SupplierRepo(
                api,
                spManager,
                containerId
            ).also { instance = it }
        }

        fun destroy() {
            instance = null
        }
    }
}
