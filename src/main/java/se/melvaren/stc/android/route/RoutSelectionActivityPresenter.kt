/*
 * Presenter kept as one shared instance. getInstance builds it on the first call and returns that
 * same object afterwards, ignoring the arguments of later calls, until destroy clears the cache.
 */
package se.melvaren.stc.android.route

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.net.StcAPI

class RoutSelectionActivityPresenter private constructor(
    bus: RxBus,
    private val stcAPI: StcAPI,
    private val spManager: SharedPrefManager
) : BasePresenter<BaseMessage>(bus) {
    override fun destroy() {
        cachedInstance = null
    }

    fun getSelectedCurrentDate(): String {
        // Throws a NullPointerException when no selected date is stored.
        return spManager.selectedCurrentDate!!
    }

    companion object {
        private var cachedInstance: RoutSelectionActivityPresenter? = null
        fun getInstance(
            bus: RxBus,
            stcAPI: StcAPI,
            spManager: SharedPrefManager
        ): RoutSelectionActivityPresenter {
            if (cachedInstance == null) {
                cachedInstance = RoutSelectionActivityPresenter(bus, stcAPI, spManager)
            }
            return cachedInstance!!
        }
    }
}
