/*
 * Common base letting one adapter return both message holders; bind does nothing by default.
 */
package se.melvaren.stc.android.booking.bottomsheet

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.net.model.ResponseData

open class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view){

    open fun bind(message: ResponseData){}

}
