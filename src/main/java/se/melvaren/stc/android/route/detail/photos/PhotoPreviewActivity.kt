/*
 * Shows one delivery photo full screen under a black status bar. open passes the photo's Uri and
 * its folder name. onCreate looks for a file with the Uri's last path segment in that folder and
 * falls back to the Uri itself.
 */
package se.melvaren.stc.android.route.detail.photos

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import java.io.File
import se.melvaren.stc.android.R

/** One photo of a delivery's photo folder ("STC/<dir>" under the app's pictures), full screen and zoomable. */
class PhotoPreviewActivity : AppCompatActivity() {

    companion object {
        private const val URI = "uri"
        private const val DIR = "dir"

        fun open(activity: Activity, uri: Uri, dir: String) {
            val intent = Intent(activity, PhotoPreviewActivity::class.java)
            intent.putExtra(URI, uri)
            intent.putExtra(DIR, dir)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window draw its own status bar, painted black behind this screen.
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            statusBarColor = Color.BLACK
        }
        setContentView(R.layout.activity_photo_preview)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener { finish() }

        // Both extras are required, and open always supplies them.
        val uri = intent.getParcelableExtra<Uri>(URI)!!
        val dir = intent.getStringExtra(DIR)!!
        // Only the Uri's last path segment names the file. A Uri ending in a.jpg with dir 7 looks
        // for STC/7/a.jpg under the external pictures directory.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "STC" + File.separator + dir + File.separator + uri.lastPathSegment)
        // Shows the local copy if it exists, otherwise the given Uri.
        findViewById<SubsamplingScaleImageView>(R.id.ivImage).setImage(ImageSource.uri(if (file.exists()) Uri.fromFile(file) else uri))
    }
}
