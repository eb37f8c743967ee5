/*
 * Hosts a drawing view inside the signature layout and, on Done, renders the strokes to a white
 * PNG file and reports RESULT_OK to the caller. SignaturePad keeps every stroke in one Path and
 * tracks whether anything has been drawn. Done refuses an untouched pad with a toast, and Clear
 * resets it. The toolbar clock is filled through swedishTimeUpdate.
 */
package se.melvaren.stc.android.route.detail

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.io.FileOutputStream
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.DummyPresenter
import se.melvaren.stc.android.base.TimeBaseActivity

/**
 * The recipient signs on the screen; the signature is saved as STC/signature.png in the app's
 * pictures folder, where the delivery picks it up.
 */
class SignatureActivity : TimeBaseActivity<DummyPresenter>() {

    private lateinit var pad: SignaturePad

    /**
     * The base activity requires a presenter, so this screen is given the dummy presenter on the
     * shared bus.
     */
    override fun getPresenter() = DummyPresenter.getInstance(bus)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        pad = SignaturePad(this)
        findViewById<FrameLayout>(R.id.signatureContainer).addView(pad)
        findViewById<Button>(R.id.btnClear).setOnClickListener { pad.clear() }
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            if (pad.isEmpty) Toast.makeText(this, R.string.add_signature, Toast.LENGTH_SHORT).show()
            else {
                saveSignature(pad.bitmap())
                // The file is written synchronously before RESULT_OK is set, so it already exists
                // when the caller receives the result.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun swedishTimeUpdate(timeString: String) {
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text =
            getString(R.string.swedish_time_placeholder, timeString)
    }

    private fun saveSignature(bitmap: Bitmap) {
        // Resolves to an STC folder under the app's own pictures directory; mkdirs also creates
        // any missing parent folders.
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "STC")
        if (!dir.exists()) dir.mkdirs()
        // Each save overwrites the earlier file, so only the latest signature is kept; the quality
        // value of 100 has no effect because PNG is lossless.
        FileOutputStream(File(dir, "signature.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Draws the finger's strokes. */
    class SignaturePad(context: Context) : View(context) {
        /**
         * All strokes share this one Path, and each ACTION_DOWN starts a new subpath with moveTo,
         * so separate strokes are not joined.
         */
        private val path = Path()
        private val paint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }
        /**
         * Only clear resets this flag; the first move or lift event sets it to false.
         */
        var isEmpty = true
            private set

        override fun onDraw(canvas: Canvas) {
            canvas.drawPath(path, paint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                    path.lineTo(event.x, event.y)
                    // A plain tap also ends with ACTION_UP, so even a dot-sized mark counts as a
                    // signature.
                    isEmpty = false
                }
            }
            // Redraws after every event and returns true so the view keeps receiving the rest of
            // the gesture.
            invalidate()
            return true
        }

        fun clear() {
            path.reset()
            isEmpty = true
            invalidate()
        }

        /**
         * The size comes from the laid-out view; the minimum of 1 keeps createBitmap from throwing
         * when the view has zero width or height. The white fill gives the PNG an opaque
         * background behind the black strokes.
         */
        fun bitmap(): Bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply {
                drawColor(Color.WHITE)
                drawPath(path, paint)
            }
        }
    }

    companion object {
        /**
         * The caller receives RESULT_OK in onActivityResult only after the file has been saved.
         */
        fun openForResult(activity: Activity, requestCode: Int) =
            activity.startActivityForResult(android.content.Intent(activity, SignatureActivity::class.java), requestCode)
    }
}
