/*
 * Holds one page of chat responses along with its paging counts, and can be parceled for Android.
 * The three nullable counts use a presence flag followed by the value. The response list is
 * written as its size and then each Response in order. The constructor reads these back in the
 * same order and delegates each item to Response.CREATOR.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ChatMessageWrapper(
        @SerializedName("TotalCount")  val totalCount: Int? = 0,
        @SerializedName("TotalPages")  val totalPages: Int? = 0,
        @SerializedName("CurrentPage") val currentPage: Int? = 0,
        @SerializedName("response")    val response: List<Response>
) : android.os.Parcelable {
        constructor(parcel: Parcel) : this(
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt().let { parcel.run {
                        val mutableList = ArrayList<Response>(it)
                        for (i in 0 until it)
                                mutableList += Response.CREATOR.createFromParcel(parcel)

                        mutableList
                } }
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                when (totalCount) {
                        null -> parcel.writeInt(0)
                        else -> {
                                parcel.writeInt(1)
                                parcel.writeInt(totalCount)
                        }
                }

                when (totalPages) {
                        null -> parcel.writeInt(0)
                        else -> {
                                parcel.writeInt(1)
                                parcel.writeInt(totalPages)
                        }
                }

                when (currentPage) {
                        null -> parcel.writeInt(0)
                        else -> {
                                parcel.writeInt(1)
                                parcel.writeInt(currentPage)
                        }
                }

                // The size must come first, because the constructor reads it to know how many
                // Responses follow.
                parcel.writeInt(response.size)
                response.forEach { it.writeToParcel(parcel, flags) }
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<ChatMessageWrapper> {
                override fun createFromParcel(parcel: Parcel): ChatMessageWrapper {
                        return ChatMessageWrapper(parcel)
                }

                override fun newArray(size: Int): Array<ChatMessageWrapper?> {
                        return arrayOfNulls(size)
                }
        }
}
