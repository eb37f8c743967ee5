/*
 * Copies a PackageGroup together with each of its items. When shouldIgnoreIds is true, the copies
 * get empty ids and the status CREATED; otherwise both are kept. Image requests, images, photo
 * lists and deletion sets always start empty. Every call gives the copy a fresh random internalId,
 * so two clones of the same group never share it.
 */
package se.melvaren.stc.android.notification

import java.util.UUID

import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.net.model.PackageGroupImageRequest
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

fun clonePackageGroup(groupIn: PackageGroup, shouldIgnoreIds: Boolean): PackageGroup {
    val groupOut = PackageGroup(
        packageGroupID = if (shouldIgnoreIds) "" else groupIn.packageGroupID,
        originatingBlcNotificationID  = if (!shouldIgnoreIds) groupIn.originatingBlcNotificationID else "",
        reference  = groupIn.reference,
        orderNo  = groupIn.orderNo,
        supplierName = groupIn.supplierName,
        statusDescription = if (shouldIgnoreIds) "CREATED" else groupIn.statusDescription,
        packageItems = arrayListOf(),
        arrayListOf<PackageGroupImageRequest>(),
        emptyList<PackageGroupImage>(),
        internalId = UUID.randomUUID().toString(),
        goodsImages = arrayListOf<PackageGroupPhotoModel>(),
        deletedGoodsImageIds = linkedSetOf(),
        docImages = arrayListOf<PackageGroupPhotoModel>(),
        deletedDocImageIds = linkedSetOf())

    // The cast works because packageItems was set to a new ArrayList just above, which keeps the
    // items apart from groupIn.
    groupIn.packageItems.forEach {
        (groupOut.packageItems as MutableList).add(clonePackageIem(it, shouldIgnoreIds))
    }
    return groupOut
}

/**
 * Copies every field of the item; only the id and the status change when shouldIgnoreIds is set.
 */
fun clonePackageIem(packageIn: PackageItem, shouldIgnoreIds: Boolean): PackageItem {
    return PackageItem(
        packageItemID = if (shouldIgnoreIds) "" else packageIn.packageItemID,
        height = packageIn.height,
        weight = packageIn.weight,
        length = packageIn.length,
        width = packageIn.width,
        description = packageIn.description,
        trackingReference = packageIn.trackingReference,
        customReference = packageIn.customReference,
        statusDescription = if (shouldIgnoreIds) "CREATED" else packageIn.statusDescription,
        type = packageIn.type
    )
}
