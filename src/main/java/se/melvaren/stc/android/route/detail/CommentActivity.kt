/*
 * Lets the user choose delivery comments from three fixed checkboxes plus a free-text option and
 * sends the choice back to the caller. The caller starts it through openForResult with a map of
 * comments already chosen, keyed by the private constants; onCreate reads that map and setupLayout
 * ticks the matching boxes. Pressing Done builds a new map from the current boxes and returns it
 * with RESULT_OK under the same COMMENTS key. The back arrow only calls onBackPressed and sets no
 * result here.
 */
package se.melvaren.stc.android.route.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.DummyPresenter
import se.melvaren.stc.android.base.TimeBaseActivity

class CommentActivity : TimeBaseActivity<DummyPresenter>() {

    /**
     * Received at start; only its keys set the initial box states, except OTHER, whose value also
     * fills the text field.
     */
    private lateinit var comments: HashMap<String, String>

    override fun getPresenter() = DummyPresenter.getInstance(bus)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra must be a HashMap of strings; a missing extra makes the cast throw.
        @Suppress("UNCHECKED_CAST")
        comments = intent.getSerializableExtra(COMMENTS) as HashMap<String, String>
        setContentView(R.layout.activity_comment)
        setupLayout()
    }

    /**
     * Writes the given time into the toolbar's clock view through the placeholder string.
     */
    override fun swedishTimeUpdate(timeString: String) {
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text =
            getString(R.string.swedish_time_placeholder, timeString)
    }

    private fun setupLayout() {
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        findViewById<CheckBox>(R.id.cbDamaged).isChecked = comments.containsKey(DAMAGED)
        findViewById<CheckBox>(R.id.cbRecipientNotFound).isChecked = comments.containsKey(NOT_FOUND)
        findViewById<CheckBox>(R.id.cbSignRefused).isChecked = comments.containsKey(SIGN_REFUSED)
        // Only when an OTHER entry exists is the box ticked, its text restored and the field
        // enabled.
        if (comments.containsKey(OTHER)) {
            findViewById<CheckBox>(R.id.cbOther).isChecked = true
            findViewById<EditText>(R.id.etOther).setText(comments[OTHER])
            findViewById<EditText>(R.id.etOther).isEnabled = true
        }
        // Unticking clears the typed text, so ticking again starts empty; the field is editable
        // only while ticked.
        findViewById<CheckBox>(R.id.cbOther).setOnCheckedChangeListener { _, b ->
            if (!b) findViewById<EditText>(R.id.etOther).text.clear()
            findViewById<EditText>(R.id.etOther).isEnabled = b
        }
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            // Built from scratch, so the three fixed entries carry the localized strings, not the
            // values received at start.
            val comments = HashMap<String, String>()
            if (findViewById<CheckBox>(R.id.cbDamaged).isChecked) comments[DAMAGED] = getString(R.string.damaged_material)
            if (findViewById<CheckBox>(R.id.cbRecipientNotFound).isChecked) comments[NOT_FOUND] = getString(R.string.recipient_not_found)
            if (findViewById<CheckBox>(R.id.cbSignRefused).isChecked) comments[SIGN_REFUSED] = getString(R.string.recipient_refuses_to_sign)
            if (findViewById<CheckBox>(R.id.cbOther).isChecked) {
                val other = findViewById<EditText>(R.id.etOther).text.toString().trim()
                // Whitespace-only text is trimmed to empty and adds no OTHER entry even when the
                // box is ticked.
                if (other.isNotEmpty()) comments[OTHER] = other
            }
            val data = Intent()
            data.putExtra(COMMENTS, comments)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    companion object {
        /**
         * Public key used both for the extra sent in and for the result sent back.
         */
        const val COMMENTS = "comments"
        private const val DAMAGED = "damaged"
        private const val NOT_FOUND = "not_found"
        private const val SIGN_REFUSED = "sign_refused"
        private const val OTHER = "other"

        /**
         * The caller gets the result in onActivityResult under the requestCode passed here.
         */
        fun openForResult(activity: Activity, requestCode: Int, comments: HashMap<String, String>) =
            activity.startActivityForResult(Intent(activity, CommentActivity::class.java).apply {
                putExtra(COMMENTS, comments)
            }, requestCode)
    }

}
