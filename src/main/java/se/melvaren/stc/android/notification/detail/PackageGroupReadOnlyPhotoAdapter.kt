/*
 * Shows photo thumbnails that can be tapped but not edited. Assigning pics diffs the old list
 * against the new one with PackageGroupPhotoAdapter.Diff and sends only the changes to the
 * RecyclerView. Each holder loads its photo URL through Glide, and a tap hands the whole list plus
 * the tapped index to previewPhoto.
 */
package se.melvaren.stc.android.notification.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy

import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.GlideApp
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoAdapter
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

class PackageGroupReadOnlyPhotoAdapter : RecyclerView.Adapter<PackageGroupReadOnlyPhotoAdapter.ThumbnailVH>() {

    var pics: List<PackageGroupPhotoModel> = mutableListOf()
        set(value) {
            val diff = PackageGroupPhotoAdapter.Diff(field, value)
            val diffResult = DiffUtil.calculateDiff(diff)
            // The field is replaced before dispatching, so getItemCount and later binds match the
            // update events.
            field = value
            diffResult.dispatchUpdatesTo(this)
        }

    /**
     * While null, taps on thumbnails do nothing.
     */
    var previewPhoto: ((List<PackageGroupPhotoModel>, Int) -> Unit)? = null

    inner class ThumbnailVH(itemView: View): RecyclerView.ViewHolder(itemView) {

        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)

        init {
            ivImage.setOnClickListener {
                when (adapterPosition) {
                    // The holder has no adapter position, for example after its item was removed,
                    // so the tap is ignored.
                    RecyclerView.NO_POSITION -> return@setOnClickListener
                    else -> {
                        val position = adapterPosition
                        // This bounds check skips the callback when the index falls outside the
                        // current list.
                        if (position < pics.size) previewPhoto?.invoke(pics, position)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailVH {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_read_only_photo, parent, false)
        return ThumbnailVH(itemView)
    }

    override fun getItemCount(): Int = pics.size

    override fun onBindViewHolder(holder: ThumbnailVH, position: Int) {
        // The ic_picture drawable is shown while the photo loads and if loading fails.
        GlideApp.with(holder.itemView)
            .load(pics[position].url)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_picture)
            .error(R.drawable.ic_picture)
            .into(holder.ivImage)
    }
}
