/*
 * Shows a full-screen dialog telling the user that a request lacks a permission, built from
 * method, url and permission strings kept in the fragment arguments. The details button calls the
 * onRaiseTicket callback and then passes the url, permission and method to the presenter's
 * raiseTicket. NoPermissionMessage objects that handleBaseMessage does not consume show or hide a
 * non-cancelable progress dialog.
 */
package se.melvaren.stc.android.base

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.ServiceLocator

class NoPermissionDialog() : BaseDialog<NoPermissionPresenter>() {
    /**
     * Values go into the arguments Bundle, which Android restores on recreation, while the empty
     * primary constructor lets the framework rebuild the fragment.
     */
    constructor(method: String, url: String, permission: String) : this() {
        arguments = Bundle().apply { putString(METHOD, method); putString(URL, url); putString(PERMISSION, permission) }
    }

    /**
     * Each getter rereads the arguments and throws if they or the key are absent, as after a bare
     * no-arg construction.
     */
    val method: String get() = requireArguments().getString(METHOD)!!
    val url: String get() = requireArguments().getString(URL)!!
    val permission: String get() = requireArguments().getString(PERMISSION)!!

    var onRaiseTicket: ((Int) -> Unit)? = null

    var progress: STCProgressDialog? = null
    private var selectedPosition: Int = 0

    override fun getPresenter(): NoPermissionPresenter {
        // Requires an attached fragment; the presenter comes from getInstance with services taken
        // from the ServiceLocator.
        val application = context!!
        val sl = ServiceLocator.getInstance(application)
        return NoPermissionPresenter.getInstance(sl.bus, sl.api, sl.spManager, sl.logManager, sl.database!!)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_no_permission_dialog, null)
        val imageClose = view.findViewById<ImageView>(R.id.dialog_close)
        val textRequesting = view.findViewById<TextView>(R.id.textView_requesting)
        val button = view.findViewById<Button>(R.id.button_details)
        val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
        textRequesting.text = "${getString(R.string.no_permission_first_phase)} {$permission} ${getString(R.string.no_permission_second_phase)}"
        imageClose.setOnClickListener { dismiss() }
        button.setOnClickListener {
            // The callback runs before the presenter call and is skipped when unset.
            onRaiseTicket?.invoke(1)
            presenter.raiseTicket("api", "API request", url, permission, method)
        }
        builder.setView(view)
            .setCancelable(true)
        return builder.create()
    }

    override fun handleMessage(message: Any) {
        // Only messages of this type that the base handler declines reach the switch; other types
        // are ignored.
        if (message is NoPermissionMessage && !handleBaseMessage(message)) {
            when (message.type) {
                NoPermissionMessage.SHOW_LOADER -> {
                    showProgressDialog(message.resId)
                }
                NoPermissionMessage.HIDE_LOADER -> {
                    hideProgressDialog()
                }
            }
        }
    }

    private fun showProgressDialog(resId: Int) {
        // Each show builds a fresh instance and overwrites the previous reference, so hide
        // dismisses only the latest one.
        progress = STCProgressDialog.newInstance(resId).apply {
            this.isCancelable = false
        }
        progress!!.show(fragmentManager!!, "no_permission_loader")
    }

    private fun hideProgressDialog() {
        // Throws if no progress dialog was shown first.
        progress!!.dismiss()
    }

    override fun onStart() {
        if (dialog != null) {
            val dialog = dialog!!
            val window = dialog.window
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ref watcher is skipped when the fragment has no context.
        context?.let { App.getRefWatcher(it).watch(this) }
    }

    companion object {
        private const val METHOD = "method"
        private const val URL = "url"
        private const val PERMISSION = "permission"
    }
}
