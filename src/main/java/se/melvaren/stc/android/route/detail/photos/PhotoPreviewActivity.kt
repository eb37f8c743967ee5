package se.melvaren.stc.android.route.detail.photos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import se.melvaren.stc.android.R

/**
 * Shows one picked photo full screen, zoomable; [open]'s dir names the photo folder it belongs to.
 */
class PhotoPreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        intent.getParcelableExtra<Uri>(URI)?.let {
            findViewById<SubsamplingScaleImageView>(R.id.ivPreview).setImage(ImageSource.uri(it))
        }
    }

    companion object {
        private const val URI = "uri"
        private const val DIR = "dir"

        fun open(activity: Activity, uri: Uri, dir: String) {
            activity.startActivity(Intent(activity, PhotoPreviewActivity::class.java).apply {
                putExtra(URI, uri)
                putExtra(DIR, dir)
            })
        }
    }
}
