/*
 * Supplies one pager page per photo model: each page is inflated, attached to the container, and
 * filled by a Glide bitmap load that is handed to a zoomable subsampling image view. Local photos
 * load from a file path, while remote ones use full disk caching and swap in a picture placeholder
 * while loading or after failure. The page view itself serves as the page key, so destroyItem and
 * isViewFromObject work directly on the view that instantiateItem returned.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.GlideApp

import java.io.File

class PackageGroupPhotoPreviewPagerAdapter(private val pics: List<PackageGroupPhotoModel>) : PagerAdapter() {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without attaching because a PagerAdapter must add its page to the container
        // itself, which the next step does.
        val view = LayoutInflater.from(container.context)
                .inflate(R.layout.image_preview, container, false)

        container.addView(view)

        val imageView: SubsamplingScaleImageView = view.findViewById(R.id.ivImage)
        val placeHolder: ImageView = view.findViewById(R.id.ivPlaceHolder)

        val model = pics[position]

        // Here url is a local file path; there are no load-start or failure callbacks, so on
        // failure both views stay as inflated.
        if (model.isInternal) {
            GlideApp.with(view)
                    .asBitmap()
                    .load(File(model.url))
                    .apply(RequestOptions.fitCenterTransform())
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            imageView.visibility = View.VISIBLE
                            placeHolder.visibility = View.GONE

                            // Reveals the image only after the bitmap is ready.
                            imageView.setImage(ImageSource.bitmap(resource))
                        }
                    })
        } else {
            // Remote url string; DiskCacheStrategy.ALL keeps both the downloaded data and the
            // transformed bitmap on disk.
            GlideApp.with(view)
                    .asBitmap()
                    .load(model.url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(RequestOptions.fitCenterTransform())
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            imageView.visibility = View.VISIBLE
                            placeHolder.visibility = View.GONE

                            imageView.setImage(ImageSource.bitmap(resource))
                        }

                        // While loading, the ic_picture placeholder replaces the image view;
                        // onLoadFailed below restores the same state.
                        override fun onLoadStarted(placeholder: Drawable?) {
                            super.onLoadStarted(placeholder)
                            placeHolder.setImageResource(R.drawable.ic_picture)
                            imageView.visibility = View.GONE
                            placeHolder.visibility = View.VISIBLE
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            placeHolder.setImageResource(R.drawable.ic_picture)
                            imageView.visibility = View.GONE
                            placeHolder.visibility = View.VISIBLE
                        }
                    })
        }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object is the page view returned by instantiateItem, so the cast holds.
        val view = obj as View
        container.removeView(view)

        GlideApp.with(view).clear(view.findViewById<SubsamplingScaleImageView>(R.id.ivImage))
    }

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun getCount() = pics.size
}
