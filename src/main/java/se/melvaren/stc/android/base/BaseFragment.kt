/*
 * Base for fragments paired with a BasePresenter. It subscribes to the RxBus in onResume and
 * disposes the subscription in onPause, so bus messages reach handleMessage on the main thread
 * only while the fragment is resumed. The presenter's visibility flag follows those same two
 * callbacks. onDestroy hands the fragment to the App's ref watcher when an activity is present and
 * destroys the presenter, except during a configuration change of that activity. Toast and
 * progress messages can be passed to handleBaseMessage.
 */
package se.melvaren.stc.android.base

import android.widget.Toast
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import se.melvaren.stc.android.App
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.ServiceLocator

abstract class BaseFragment<T : BasePresenter<*>> : Fragment() {


    /**
     * Needs an attached context. The !! throws after the fragment is detached.
     */
    val bus: RxBus
    get() = ServiceLocator.getInstance(context!!).bus

    private var uiMessageSubscription: Disposable? = null

    override fun onPause() {
        super.onPause()
        presenter.isViewVisible = false
        uiMessageSubscription?.dispose()
    }

    override fun onResume() {
        super.onResume()
        uiMessageSubscription = bus
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { message -> this@BaseFragment.handleMessage(message) }
        presenter.isViewVisible = true
    }

    abstract fun getPresenter(): T
    val presenter: T @JvmName("presenter") get() = getPresenter()

    protected open fun handleMessage(message: Any) {

    }

    override fun onDestroy() {
        super.onDestroy()
        val activity = activity
        if (activity != null) {
            val refWatcher = App.getRefWatcher(activity)
            refWatcher.watch(this)
            // During a configuration change the presenter is kept so the recreated fragment finds
            // the same one.
            if (!activity.isChangingConfigurations) {
                presenter.destroy()
            }
        } else {
            presenter.destroy()
        }
    }

    private fun showProgressDialog(resId: Int) {
        val progress = STCProgressDialog.newInstance(resId)
        progress.isCancelable = false
        // The progress dialog goes into the fragment's own manager under the "stc_progress" tag,
        // which hideProgressDialog looks up.
        progress.show(fragmentManager!!, "stc_progress")
    }

    private fun hideProgressDialog() {
        val fragment = fragmentManager?.findFragmentByTag("stc_progress")
        if (fragment is STCProgressDialog)
            fragment.dismiss()
    }

    /**
     * Returns true when the message was one of the shared toast or progress types, and false so a
     * subclass can handle anything else.
     */
    protected fun handleBaseMessage(message: BaseMessage): Boolean {
        when (message.type) {
            BaseMessage.SHOW_TOAST -> Toast.makeText(context!!, message.resId, Toast.LENGTH_SHORT).show()
            BaseMessage.SHOW_PROGRESS -> showProgressDialog(message.resId)
            BaseMessage.HIDE_PROGRESS -> hideProgressDialog()
            else -> return false
        }
        return true
    }

}
