/*
 * Holds one package group as Gson reads it from JSON, and moves it between Android components
 * through a Parcel. writeToParcel flattens the fields in a fixed order. Each list goes out as its
 * size followed by its entries, and each nullable list or set first gets an int flag of 1 or 0.
 * Creator.createFromParcel reads the values back in exactly that order and passes them to the
 * constructor. Any change to a field's type or position must be made in both methods, or every
 * later read is shifted.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

/**
 * Two JSON keys differ only in case and Gson matches them case-sensitively, so "images" fills
 * imageUploads while "Images" fills images.
 */
data class PackageGroup(

    @SerializedName("PackageGroupID")
    var packageGroupID: String,

    @SerializedName("OriginatingBlcNotificationID")
    var originatingBlcNotificationID: String?,

    @SerializedName("Reference")
    var reference: String,

    @SerializedName("OrderNo")
    var orderNo: String,

    @SerializedName("SupplierName")
    var supplierName: String,

    @SerializedName("StatusDescription")
    var statusDescription: String,

    @SerializedName("PackageItems")
    var packageItems: List<PackageItem>,

    @SerializedName("images")
    var imageUploads: List<PackageGroupImageRequest>?,

    @SerializedName("Images")
    var images: List<PackageGroupImage>,

    var internalId: String?,

    // keep track of which goods and docs photos have been added to or deleted from this package group
    var goodsImages: List<PackageGroupPhotoModel>?,
    var deletedGoodsImageIds: Set<String>?,
    var docImages: List<PackageGroupPhotoModel>?,
    var deletedDocImageIds: Set<String>?

) : Parcelable {

    /**
     * Returns 0 because no field written to the parcel is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(packageGroupID)
        out.writeString(originatingBlcNotificationID)
        out.writeString(reference)
        out.writeString(orderNo)
        out.writeString(supplierName)
        out.writeString(statusDescription)
        // The count goes first so the reader knows how many entries follow; packageItems and
        // images are non-null, so they need no presence flag.
        out.writeInt(packageItems.size)
        for (p in packageItems) {
            p.writeToParcel(out, flags)
        }
        // The 1/0 flag lets the reader restore null apart from an empty list: null writes just 0,
        // while an empty list writes 1 and then a size of 0.
        if (imageUploads != null) {
            out.writeInt(1)
            out.writeInt(imageUploads!!.size)
            for (i in imageUploads!!) {
                i.writeToParcel(out, flags)
            }
        } else {
            out.writeInt(0)
        }
        out.writeInt(images.size)
        for (i in images) {
            i.writeToParcel(out, flags)
        }
        // writeString accepts null and readString returns it, so this nullable field needs no
        // flag.
        out.writeString(internalId)

        // goods photos
        if (goodsImages != null) {
            out.writeInt(1)
            out.writeInt(goodsImages!!.size)
            for (i in goodsImages!!) {
                i.writeToParcel(out, flags)
            }
        } else {
            out.writeInt(0)
        }
        // The ids are written in the set's iteration order, as a count followed by one string per
        // id.
        if (deletedGoodsImageIds != null) {
            out.writeInt(1)
            out.writeInt(deletedGoodsImageIds!!.size)
            for (id in deletedGoodsImageIds!!) {
                out.writeString(id)
            }
        } else {
            out.writeInt(0)
        }

        // doc photos
        if (docImages != null) {
            out.writeInt(1)
            out.writeInt(docImages!!.size)
            for (i in docImages!!) {
                i.writeToParcel(out, flags)
            }
        } else {
            out.writeInt(0)
        }
        if (deletedDocImageIds != null) {
            out.writeInt(1)
            out.writeInt(deletedDocImageIds!!.size)
            for (id in deletedDocImageIds!!) {
                out.writeString(id)
            }
        } else {
            out.writeInt(0)
        }
    }

    class Creator: Parcelable.Creator<PackageGroup> {
        override fun createFromParcel(source: Parcel): PackageGroup {
            // The !! throws if a required string came back null; only originatingBlcNotificationID
            // and internalId are read without it.
            val packageGroupID = source.readString()!!
            val originatingBlcNotificationID = source.readString()
            val reference = source.readString()!!
            val orderNo = source.readString()!!
            val supplierName = source.readString()!!
            val statusDescription = source.readString()!!
            val packageItemsSize = source.readInt()

            // The list is created with capacity set to the written count, which avoids regrowing
            // while entries are added.
            val packageItems = ArrayList<PackageItem>(packageItemsSize)
            for (i in 0 until packageItemsSize) {
                packageItems.add(PackageItem.CREATOR.createFromParcel(source))
            }

            // A 0 flag yields null and reads no size int, which matches the writer's single 0.
            val hasImageUploads = source.readInt()
            val imageUploads = if (hasImageUploads == 0) null else {
                val imageUploadsSize = source.readInt()
                val result = ArrayList<PackageGroupImageRequest>(imageUploadsSize)
                for (i in 0 until imageUploadsSize) {
                    result.add(PackageGroupImageRequest.CREATOR.createFromParcel(source))
                }
                result
            }

            val imageSize = source.readInt()
            val images = ArrayList<PackageGroupImage>(imageSize)
            for (i in 0 until imageSize) {
                images.add(PackageGroupImage.CREATOR.createFromParcel(source))
            }

            val internalId = source.readString()

            // goods photos
            val hasGoodsImages = source.readInt()
            val goodsImages = if (hasGoodsImages == 0) null else {
                val goodsImagesSize = source.readInt()
                val result = ArrayList<PackageGroupPhotoModel>(goodsImagesSize)
                for (i in 0 until goodsImagesSize) {
                    // Each photo is read as two strings and then an int, where nonzero becomes
                    // true. Arguments are evaluated left to right, so this depends on
                    // PackageGroupPhotoModel.writeToParcel writing those three values in that
                    // order.
                    result.add(PackageGroupPhotoModel(source.readString()!!, source.readString()!!, source.readInt() != 0))
                }
                result
            }

            val hasDeletedGoodsImageIds = source.readInt()
            val deletedGoodsImageIds = if (hasDeletedGoodsImageIds == 0) null else {
                val deletedGoodsImageIdsSize = source.readInt()
                // LinkedHashSet keeps the ids in the order they were written; a repeated id would
                // be stored only once.
                val result = LinkedHashSet<String>(deletedGoodsImageIdsSize)
                for (i in 0 until deletedGoodsImageIdsSize) {
                    val id = source.readString()!!
                    result.add(id)
                }
                result
            }

            // doc photos
            val hasDocImages = source.readInt()
            val docImages = if (hasDocImages == 0) null else {
                val docImagesSize = source.readInt()
                val result = ArrayList<PackageGroupPhotoModel>(docImagesSize)
                for (i in 0 until docImagesSize) {
                    // This reads doc photos with the same three-value layout as goods photos, so a
                    // change to one loop must be made in both.
                    result.add(PackageGroupPhotoModel(source.readString()!!, source.readString()!!, source.readInt() != 0))
                }
                result
            }

            val hasDeletedDocImageIds = source.readInt()
            val deletedDocImageIds = if (hasDeletedDocImageIds == 0) null else {
                val deletedDocImageIdsSize = source.readInt()
                val result = LinkedHashSet<String>(deletedDocImageIdsSize)
                for (i in 0 until deletedDocImageIdsSize) {
                    val id = source.readString()!!
                    result.add(id)
                }
                result
            }

            return PackageGroup(packageGroupID, originatingBlcNotificationID, reference, orderNo, supplierName, statusDescription, packageItems, imageUploads, images, internalId, goodsImages, deletedGoodsImageIds, docImages, deletedDocImageIds)
        }

        /**
         * The framework uses this to allocate arrays of PackageGroup; every slot starts as null.
         */
        override fun newArray(size: Int): Array<PackageGroup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackageGroup> = PackageGroup.Creator()
    }
}
