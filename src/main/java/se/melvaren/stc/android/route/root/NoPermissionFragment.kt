/*
 * Shows a screen telling the user they lack permission for a named screen and lets them raise a
 * support ticket about it. The button passes that screen name and the presenter's missing
 * permissions for it to the presenter. The presenter then answers through handleMessage, which
 * opens or closes a blocking progress dialog or returns the user to the access-key login. The
 * screen name must come through newInstance, because it is read from the arguments each time it is
 * used.
 */
package se.melvaren.stc.android.route.root

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_no_permission.view.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.NoPermissionMessage
import se.melvaren.stc.android.base.NoPermissionPresenter
import se.melvaren.stc.android.base.STCProgressDialog
import se.melvaren.stc.android.config.ServiceLocator

class NoPermissionFragment : BaseFragment<NoPermissionPresenter>() {

    var dialog: STCProgressDialog? = null
    /**
     * This throws if the fragment was not built through newInstance, because both requireArguments
     * and the !! demand the entry.
     */
    private val screen get() = requireArguments().getString(SCREEN)!!

    companion object {

        private const val SCREEN = "screen"

        @JvmStatic
        fun newInstance(scn: String): NoPermissionFragment {
            val fragment = NoPermissionFragment()
            fragment.arguments = Bundle().apply { putString(SCREEN, scn) }
            return fragment
        }
    }

    override fun getPresenter(): NoPermissionPresenter {
        val serviceLocator = ServiceLocator.getInstance(context!!)
        return NoPermissionPresenter.getInstance(
                serviceLocator.bus,
                serviceLocator.api,
                serviceLocator.spManager,
                serviceLocator.logManager,
                serviceLocator.database!!
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_no_permission, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLayout()
    }

    private fun setLayout() {

        requireView().btnRaiseSupportTicket.setOnClickListener {

            // The missing-permission list is looked up for the same screen name at the moment of
            // the tap.
            presenter.raiseTicket("screen", screen, "",
                    presenter.getMissionPermissions(screen))

        }

    }

    private fun showProgressDialog(messageId: Int) {
        val fragment = STCProgressDialog.newInstance(messageId)
        // Because the dialog is not cancelable, back presses and outside taps cannot close it;
        // only hideProgressDialog does.
        fragment.isCancelable = false
        dialog = fragment
        fragment.show(fragmentManager!!, "no_permission_loader")
    }

    private fun hideProgressDialog() {
        // This dismisses the last dialog that was shown, and it does nothing if none has been
        // shown yet.
        dialog?.dismiss()
    }

    override fun handleMessage(message: Any) {

        if (message !is NoPermissionMessage) {
            return
        }

        // Messages shared by all BaseFragment screens are handled first and stop further
        // processing.
        if (handleBaseMessage(message)) {
            return
        }

        // 1: show progress, 2: hide progress, 3: back to login
        when (message.type) {

            1 -> showProgressDialog(message.resId)
            2 -> hideProgressDialog()
            3 -> gotoLogin()

        }
    }

    private fun gotoLogin() {
        // Finishing the affinity first closes this activity and those beneath it in the task, so
        // going back from login does not return here.
        activity?.finishAffinity()
        startActivity(Intent(activity, AccessKeyActivity::class.java))
    }
}
