/*
 * Carries a paged result, with its total count, page count, current page and a list of
 * ResponseData items, as mapped by Gson from the annotated JSON keys, and lets it pass between
 * Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the
 * same values in the same order. Each nullable Int goes as a presence flag followed by its value,
 * then the list goes as its size followed by each item. ResponseData has to supply both
 * writeToParcel and a CREATOR that reads its own part back.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ChatWrapper(
    @SerializedName("TotalCount") val totalCount: Int? = 0,
    @SerializedName("TotalPages") val totalPages: Int? = 0,
    @SerializedName("CurrentPage") val currentPage: Int? = 0,
    @SerializedName("responseData") val responseData: List<ResponseData>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        when {
            // A flag of 0 marks null and no value follows it, while 1 is followed by the number,
            // so a totalCount of 5 writes 1 and then 5.
            totalCount == null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(totalCount)
            }
        }

        when {
            totalPages == null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(totalPages)
            }
        }

        when {
            currentPage == null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(currentPage)
            }
        }

        // The size goes first so the reader knows how many items to read, and an empty list writes
        // only 0.
        parcel.writeInt(responseData.size)

        responseData.forEach { responseData ->
            responseData.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ChatWrapper> {
        override fun createFromParcel(parcel: Parcel): ChatWrapper {
            // The arguments run in write order, and each flag read decides whether a second
            // readInt takes the value.
            return ChatWrapper(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                (0 until parcel.readInt()).mapTo(
                    ArrayList<ResponseData>()
                ) { ResponseData.CREATOR.createFromParcel(parcel) })
        }

        override fun newArray(size: Int): Array<ChatWrapper?> = arrayOfNulls(size)

    }
}
