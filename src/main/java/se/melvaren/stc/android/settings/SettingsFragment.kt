/*
 * Runs the settings screen: it reads its start flags from the fragment arguments, wires each row
 * to a presenter call, and redraws views when the presenter answers with a SettingsMessage in
 * handleMessage. The presenter is told the screen is ready only after setupLayout has bound every
 * view, so its replies find the views in place. Week start and language rows also read and write
 * the shared preference manager from ServiceLocator. A change to either setting sends a
 * LanguageMessage and recreates the activity, which rebuilds the screen from scratch.
 */
package se.melvaren.stc.android.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.util.Locale
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.LanguagePickerDialog
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.base.WeekFirstDayPickerDialog
import se.melvaren.stc.android.config.LanguageMessage
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.settings.SettingsMessage.Companion.GO_TO_ACCESS_KEY
import se.melvaren.stc.android.settings.SettingsMessage.Companion.GO_TO_LOGIN
import se.melvaren.stc.android.settings.SettingsMessage.Companion.LANGUAGE_CHANGED
import se.melvaren.stc.android.settings.SettingsMessage.Companion.SHOW_LOG_OUT_DIALOG
import se.melvaren.stc.android.settings.SettingsMessage.Companion.UPDATE_AUTO_SELECT_STATE
import se.melvaren.stc.android.settings.SettingsMessage.Companion.UPDATE_USER_DETAILS

class SettingsFragment : BaseFragment<SettingsPresenter>(), STCDialog.STCDialogListener {

    /**
     * The presenter comes from a shared factory fed by ServiceLocator; context!! needs the
     * fragment to be attached, and database!! throws if the locator has no database.
     */
    override fun getPresenter(): SettingsPresenter =
            with(ServiceLocator.getInstance(context!!)) {
                SettingsPresenter.getInstance(
                    bus,
                    spManager,
                    api,
                    database!!,
                    logManager)
            }

    /**
     * Set in onCreate from the arguments written by getInstance; stays false when no arguments
     * exist.
     */
    private var shouldShowBackButton = false

    private var isDebug = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key yields false, so a fragment built without getInstance acts as
        // the no-back-button variant.
        shouldShowBackButton = arguments?.getBoolean(SHOW_BACK_BUTTON) ?: false

        isDebug = arguments?.getBoolean(IS_DEBUG_ENABLE) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dialogs rebuilt by the FragmentManager after recreation lose their callback lambdas, so
        // the callbacks are attached again here; without this, a pick made in a restored dialog
        // would do nothing.
        val languageDialog = fragmentManager?.findFragmentByTag(LANGUAGE_DIALOG_TAG) as? LanguagePickerDialog

        val weekFirstDayDialog = fragmentManager?.findFragmentByTag(WEEK_FIRST_DAY_DIALOG_TAG) as? WeekFirstDayPickerDialog
        weekFirstDayDialog?.onDifferentDaySelectedSelected = {
            onDayChanged(it)
        }

        languageDialog?.onDifferentLanguageSelected = {
            onLanguageChanged(it)
        }

        // Layout is bound before the presenter calls, since notifyLoaded can send
        // UPDATE_USER_DETAILS, which writes into views.
        setupLayout()

        presenter.resetLogWithinWeek()

        presenter.notifyLoaded()
    }

    private fun setupLayout() {
        // With a back button, ivBackground acts as back. Without one, it is hidden, and the
        // auto-select, open-door and name rows are shown.
        if (shouldShowBackButton) {
            requireView().findViewById<ImageView>(R.id.ivBackground).setOnClickListener {
                activity?.onBackPressed()
            }
        } else {
            requireView().findViewById<ImageView>(R.id.ivBackground).visibility = View.GONE
            requireView().findViewById<View>(R.id.secondDivider).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.autoSelect).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llOpenDoor).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.nameContainer).visibility = View.VISIBLE
        }

        // This runs after the branch above, so the open-door row follows the mobileOpenDoor
        // permission in both modes.
        if(presenter.getPermissions().mobileOpenDoor) {
            requireView().findViewById<LinearLayout>(R.id.llOpenDoor).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llOpenDoor).visibility = View.GONE
        }


        requireView().findViewById<Button>(R.id.btnLogout).setOnClickListener {
            presenter.onLogoutClicked()
        }

        requireView().findViewById<RelativeLayout>(R.id.autoSelect).setOnClickListener {
            presenter.toggleAutoSelectDoorOption()
        }

        requireView().findViewById<RelativeLayout>(R.id.language).setOnClickListener {
            LanguagePickerDialog().apply {
                onDifferentLanguageSelected = {
                    onLanguageChanged(it)
                }
            }.also {
                // With no fragment manager (fragment detached), the click ends without showing the
                // dialog.
                it.show(fragmentManager ?: return@setOnClickListener, LANGUAGE_DIALOG_TAG)
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.rlFirstDayOfWeek).setOnClickListener {
            WeekFirstDayPickerDialog().apply {
                onDifferentDaySelectedSelected = {
                    onDayChanged(it)
                }
            }.show(fragmentManager ?: return@setOnClickListener, WEEK_FIRST_DAY_DIALOG_TAG)
        }

        requireView().findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener {
            val currentLocale = Locale.getDefault()
            val language = ServiceLocator.getInstance(context!!).spManager.language
            // A stored language choice wins over the device locale
            var url = "https://www.vendor.example/terms/Integritetspolicy_Svenska.html"
            // Example: with no stored choice and a device locale of "sv_SE", the Swedish page
            // stays; a stored "en" gives English even on a Swedish device.
            if (language == null) {
                if (!currentLocale.language.startsWith("sv", true)) {
                    url = "https://www.vendor.example/terms/privacy-policy_English.html"
                }
            } else if (language != "sv") {
                url = "https://www.vendor.example/terms/privacy-policy_English.html"
            }
            // With no app able to open the link, the tap does nothing and the app does not crash.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
            }
        }

        requireView().findViewById<TextView>(R.id.tvSendLog).setOnClickListener {
            presenter.logUsernameAndVersion()
            presenter.uploadLogFile()
        }

        requireView().findViewById<TextView>(R.id.tvReset).setOnClickListener {
            presenter.resetData()
        }

        // The saved state is applied before the listener is attached, so setting it does not
        // trigger a register or unregister call.
        requireView().findViewById<SwitchCompat>(R.id.switchEnablePushNotification).isChecked = presenter.getIsPushNotificationEnabled()

        requireView().findViewById<SwitchCompat>(R.id.switchEnablePushNotification).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                presenter.pushNotificationRegister()
            } else {
                presenter.pushNotificationUnRegister(false)
            }
        }

        // Flipping the switch from the row fires the listener above, so tapping the row and
        // tapping the switch take the same path.
        requireView().findViewById<RelativeLayout>(R.id.pushNotification).setOnClickListener {
            requireView().findViewById<SwitchCompat>(R.id.switchEnablePushNotification).isChecked =
                    requireView().findViewById<SwitchCompat>(R.id.switchEnablePushNotification).isChecked.not()
        }

        requireView().findViewById<TextView>(R.id.tvVersion).text = getString(R.string.version, "4.0.10")

        requireView().findViewById<TextView>(R.id.tvSupport).setOnClickListener {
            SupportRequestActivity.open(activity!!)
        }

        // true shows Sunday, false shows Monday.
        val first = ServiceLocator.getInstance(context!!).spManager.isSundayFirst

        requireView().findViewById<TextView>(R.id.tvFirstDayOfWeek).text = if (first) getString(R.string.sunday) else getString(R.string.monday)

        // The label follows the device default locale, not the stored choice; any language other
        // than "sv" shows English.
        requireView().findViewById<TextView>(R.id.tvCurrentLanguage).text = getString(if (Locale.getDefault().language == "sv") R.string.swedish else R.string.english)
    }

    override fun handleMessage(message: Any) {
        // Anything other than a SettingsMessage is ignored, and a message the base class handles
        // stops here.
        if (message !is SettingsMessage || handleBaseMessage(message)) return
        when (message.type) {
            GO_TO_ACCESS_KEY -> {
                val intent = Intent(activity, AccessKeyActivity::class.java)
                // CLEAR_TASK with NEW_TASK leaves the access-key screen as the only activity in
                // the new task.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                activity?.finish()
            }
            GO_TO_LOGIN -> {
                gotoLogin()
            }
            UPDATE_AUTO_SELECT_STATE -> {
                // The value comes from SettingsMessage's Boolean constructor.
                requireView().findViewById<CheckBox>(R.id.cbAutoSelectDoor).isChecked = message.isAutoSelectEnabled
            }
            UPDATE_USER_DETAILS -> {
                updateUserDetails(message.userFullName, message.userName)
            }
            SHOW_LOG_OUT_DIALOG -> {
                message.dialogDescriptor?.let {
                    // A message without a descriptor shows nothing.
                    showDialog(it, LOG_OUT_DIALOG)
                }
            }
            LANGUAGE_CHANGED -> {
                // Other listeners are notified first, and then the activity is recreated so the
                // screen reloads its strings.
                bus.send(LanguageMessage())
                activity?.recreate()
            }
        }
    }

    private fun gotoLogin() {
        // All activities in this task are finished before the access-key screen starts.
        activity?.finishAffinity()
        val i = Intent(activity, AccessKeyActivity::class.java)
        startActivity(i)
    }

    private fun updateUserDetails(userFullName: String, userName: String) {
        requireView().findViewById<TextView>(R.id.tvUserFullName).text = userFullName
        requireView().findViewById<TextView>(R.id.tvUserName).text = userName
    }

    private fun showDialog(desc: DialogDescriptor, tag: String) {
        val dialog = STCDialog.newInstance(desc)
        dialog.listener = this
        // The dialog cannot be dismissed by back or an outside tap, so the user must choose; the
        // answer arrives in onPositiveClicked or onNegativeClicked with this tag.
        dialog.isCancelable = false
        dialog.show(fragmentManager ?: return, tag)
    }

    private fun onLanguageChanged(newLanguage: String) {
        presenter.changeLanguage(newLanguage)
    }

    /**
     * true means Sunday starts the week. The value is saved, and then the screen goes through the
     * same broadcast and recreate as a language change.
     */
    private fun onDayChanged(newDay: Boolean) {
        ServiceLocator.getInstance(context!!).spManager.isSundayFirst = newDay

        bus.send(LanguageMessage())
        activity?.recreate()
    }

    override fun onPositiveClicked(tag: String?) {
        if(tag == LOG_OUT_DIALOG) {
            // Confirming log-out runs push unregistration with isLogout set to true.
            presenter.pushNotificationUnRegister(isLogout = true)
        }
    }

    /**
     * Cancelling the log-out dialog leaves everything as it was.
     */
    override fun onNegativeClicked(tag: String?) {}

    companion object {

        private const val SHOW_BACK_BUTTON = "back_button"
        private const val IS_DEBUG_ENABLE = "is_debug_enable"

        private const val LANGUAGE_DIALOG_TAG = "language_tag"
        private const val WEEK_FIRST_DAY_DIALOG_TAG = "week_first_day_tag"
        private const val LOG_OUT_DIALOG = "log_out_tag"

        /**
         * The flags travel in the arguments bundle, so they survive recreation and are read back
         * in onCreate.
         */
        fun getInstance(shouldShowBackButton: Boolean, isDebug: Boolean): SettingsFragment {
            val fragment = SettingsFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(SHOW_BACK_BUTTON, shouldShowBackButton)
                putBoolean(IS_DEBUG_ENABLE, isDebug)
            }
            return fragment
        }
    }
}
