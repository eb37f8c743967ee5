/*
 * A presenter with no cleanup, kept as one lazily created shared instance.
 */
package se.melvaren.stc.android.base

import se.melvaren.stc.android.config.RxBus

class DummyPresenter private constructor(bus: RxBus) : BasePresenter<BaseMessage>(bus) {

    override fun destroy() {
    }

    companion object {

        private var INSTANCE: DummyPresenter? = null

        /**
         * The bus passed on the first call is kept, and later calls return that instance and
         * ignore their argument.
         */
        fun getInstance(bus: RxBus): DummyPresenter {
            var instance = INSTANCE
            if (instance == null) {
                instance = DummyPresenter(bus)
                INSTANCE = instance
            }
            return instance
        }
    }
}
