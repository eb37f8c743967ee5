package se.melvaren.stc.android.route.detail.photos

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import se.melvaren.stc.android.R

/**
 * The photos picked for a delivery: a tap previews one, the cross deletes it.
 */
class PhotoSelectAdapter : RecyclerView.Adapter<PhotoSelectAdapter.PhotoVH>() {

    var deletePhoto: (Uri) -> Unit = {}
    var previewPhoto: (Uri) -> Unit = {}

    var pics: List<Uri> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    inner class PhotoVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPhoto: ImageView = itemView.findViewById(R.id.ivPhoto)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PhotoVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_photo_select, parent, false))

    override fun getItemCount() = pics.size

    override fun onBindViewHolder(holder: PhotoVH, position: Int) {
        val uri = pics[position]
        Glide.with(holder.itemView).load(uri).into(holder.ivPhoto)
        holder.ivPhoto.setOnClickListener { previewPhoto(uri) }
        holder.ivDelete.setOnClickListener { deletePhoto(uri) }
    }
}
