/*
 * Shows photos full screen in a swipeable pager with a dot indicator and a close button. Callers
 * start it through open, which puts the photo list and the start index into the intent. onCreate
 * reads both back and builds the pager from them.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import me.relex.circleindicator.CircleIndicator

import se.melvaren.stc.android.R

class PackageGroupPhotoPreviewActivity : AppCompatActivity() {

    companion object {
        private const val PICS = "pics"
        private const val START_INDEX = "index"

        fun open(activity: Activity, startIndex: Int, pics: ArrayList<PackageGroupPhotoModel>) {
            val intent = Intent(activity, PackageGroupPhotoPreviewActivity::class.java)
            intent.putExtra(START_INDEX, startIndex)
            intent.putExtra(PICS, pics)
            activity.startActivity(intent)
        }
    }

    private var startIndex = 0
    private lateinit var pics: List<PackageGroupPhotoModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Gives the window a black status bar drawn behind the content.
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            statusBarColor = Color.BLACK
        }
        setContentView(R.layout.activity_image_preview)

        startIndex = intent.getIntExtra(START_INDEX, 0)
        // The list extra must be present: without it, the non-null assertion throws and the
        // activity fails to start.
        pics = intent.getParcelableArrayListExtra(PICS)!!

        val isFirstCreation = savedInstanceState == null
        setupLayout(isFirstCreation)
    }

    private fun setupLayout(isFirstLoad: Boolean) {
        findViewById<ImageView>(R.id.ivClose).setOnClickListener { finish() }

        val adapter = PackageGroupPhotoPreviewPagerAdapter(pics)
        findViewById<ViewPager>(R.id.pagerImages).adapter = adapter
        findViewById<CircleIndicator>(R.id.indicator).setViewPager(findViewById<ViewPager>(R.id.pagerImages))

        // Jumps to the start index only on first creation, so a recreated activity keeps its
        // current page. An index past the end, such as 5 with 3 pics, is skipped, and the pager
        // stays on page 0.
        if (isFirstLoad && startIndex < pics.size) findViewById<ViewPager>(R.id.pagerImages).setCurrentItem(startIndex)
    }
}
