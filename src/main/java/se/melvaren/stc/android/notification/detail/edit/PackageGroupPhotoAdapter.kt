/*
 * Shows one thumbnail per entry in pics, followed by a single trailing add-photo tile. Assigning
 * pics diffs the old list against the new one and dispatches only the changed rows. Glide loads
 * internal photos from a local file and the others from a URL, and each load is cleared when its
 * thumbnail is recycled. Taps go to the optional addPhoto, deletePhoto and previewPhoto callbacks,
 * which the owner sets; while a callback is null, its taps do nothing.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File

import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.GlideApp

class PackageGroupPhotoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val PHOTO = 1
        const val ADD_PHOTO = 2
    }

    /**
     * Assign a new list rather than mutating the current one: the diff compares the previous field
     * with the assigned value, so assigning the same mutated instance again finds no change and no
     * rows update.
     */
    var pics: List<PackageGroupPhotoModel> = arrayListOf()
        set(value) {
            val oldValue = field
            field = value
            val res = DiffUtil.calculateDiff(Diff(oldValue, value))
            res.dispatchUpdatesTo(this)
        }

    var addPhoto: ((Unit) -> Unit)? = null
    var deletePhoto: ((PackageGroupPhotoModel) -> Unit)? = null
    var previewPhoto: ((List<PackageGroupPhotoModel>, position: Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == PHOTO) {
            val view = inflater.inflate(R.layout.list_item_photo, parent, false)
            ThumbnailVH(view)
        } else {
            // Any view type other than PHOTO gets the add tile.
            val view = inflater.inflate(R.layout.list_item_add_photo, parent, false)
            AddPhotoVH(view)
        }
    }

    override fun getItemCount(): Int = pics.size + 1 // +1 for AddPhotoVH

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ThumbnailVH) {
            // Only thumbnail holders reach this lookup, and they exist only at positions below
            // pics.size.
            val model = pics[position]
            // Internal photos load from a local file path with Glide's defaults; others load by
            // URL, are cached on disk, and show the picture icon while loading or on failure.
            if (model.isInternal) {
                GlideApp.with(holder.itemView)
                    .load(File(model.url))
                    .centerCrop()
                    .into(holder.ivImage)
            } else {
                GlideApp.with(holder.itemView)
                    .load(model.url)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_picture)
                    .error(R.drawable.ic_picture)
                    .into(holder.ivImage)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ThumbnailVH) {
            // Cancels any pending load and releases the image, so a reused holder does not show a
            // stale picture.
            GlideApp.with(holder.itemView).clear(holder.ivImage)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // With 3 pics, positions 0 to 2 are PHOTO and position 3, the last of the 4 items, is
            // ADD_PHOTO.
            position < pics.size -> PHOTO
            else -> ADD_PHOTO
        }
    }

    inner class ThumbnailVH(itemView: View): RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivClose)
        init {
            ivImage.setOnClickListener {
                val position = adapterPosition
                // During an update adapterPosition can be NO_POSITION or point past pics, and such
                // taps are dropped instead of indexing out of range.
                if (position == RecyclerView.NO_POSITION || position >= pics.size) return@setOnClickListener
                previewPhoto?.invoke(pics, position)
            }
            ivDelete.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION || position >= pics.size) return@setOnClickListener
                deletePhoto?.invoke(pics[position])
            }
        }
    }

    inner class AddPhotoVH(itemView: View): RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { addPhoto?.invoke(Unit) }
        }
    }

    class Diff(private val oldList: List<PackageGroupPhotoModel>, private val newList: List<PackageGroupPhotoModel>): DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Rows count as the same photo when their imageId matches, and areContentsTheSame then
            // decides whether the row is rebound.
            return oldList[oldItemPosition].imageId == newList[newItemPosition].imageId
        }

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldModel = oldList[oldItemPosition]
            val newModel = newList[newItemPosition]

            if (oldModel.imageId != newModel.imageId) return false
            if (oldModel.isInternal != newModel.isInternal) return false
            if (oldModel.url != newModel.url) return false

            return true
        }
    }
}
