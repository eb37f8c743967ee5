/*
 * Keeps a subscription to the shared time stream only while the activity is resumed, and hands
 * each emitted string to swedishTimeUpdate on the main thread.
 */
package se.melvaren.stc.android.base

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.time.TimeRepo

/**
 * Has a observer about swedish time
 */
abstract class TimeBaseActivity<T: BasePresenter<*>> : BaseActivity<T>() {

    private var timerSubscription: Disposable? = null

    override fun onPause() {
        super.onPause()
        // This pairs with the subscribe in onResume, so a paused activity gets no updates.
        timerSubscription?.dispose()
    }

    override fun onResume() {
        super.onResume()
        timerSubscription = ServiceLocator.getInstance(this).let { serviceLocator ->
            TimeRepo.getInstance(serviceLocator.api, serviceLocator.spManager)
                    .timerObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { swedishTimeUpdate(it) }
        }
    }

    /**
     * Does nothing by default; subclasses override it to use each time string.
     */
    protected open fun swedishTimeUpdate(timeString: String){

    }

}
