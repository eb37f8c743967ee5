/*
 * Binds a list of photo URIs to thumbnail rows loaded with Glide and forwards taps to the host,
 * sending image taps to previewPhoto and close-icon taps to deletePhoto. The host replaces pics as
 * a whole, and each replacement redraws every row.
 */
package se.melvaren.stc.android.route.detail.photos

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.GlideApp

/** Thumbnails of the photos taken for a delivery; each can be previewed or deleted. */
class PhotoSelectAdapter : RecyclerView.Adapter<PhotoSelectAdapter.ThumbnailVH>() {

    var pics: List<Uri> = arrayListOf()
        set(value) {
            // Only assignment triggers the redraw; changing the list's contents in place without
            // reassigning leaves the rows stale.
            field = value
            notifyDataSetChanged()
        }

    var deletePhoto: ((Uri) -> Unit)? = null
    var previewPhoto: ((Uri) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailVH =
        ThumbnailVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_photo, parent, false))

    override fun getItemCount(): Int = pics.size

    override fun onBindViewHolder(holder: ThumbnailVH, position: Int) {
        // centerCrop fills the image view and crops whatever overflows.
        GlideApp.with(holder.itemView).load(pics[position]).centerCrop().into(holder.ivImage)
    }

    override fun onViewRecycled(holder: ThumbnailVH) {
        super.onViewRecycled(holder)
        // Cancels any pending load and clears the image, so a recycled row does not briefly show
        // the previous photo.
        GlideApp.with(holder.itemView).clear(holder.ivImage)
    }

    inner class ThumbnailVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)

        init {
            ivImage.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or rebound, and a
                // tap at that moment is dropped instead of indexing pics.
                if (adapterPosition != RecyclerView.NO_POSITION) previewPhoto?.invoke(pics[adapterPosition])
            }
            itemView.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) deletePhoto?.invoke(pics[adapterPosition])
            }
        }
    }
}
