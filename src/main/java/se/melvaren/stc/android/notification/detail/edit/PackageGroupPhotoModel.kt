/*
 * Identifies one photo by imageId and url, where isInternal marks the url as a local file path; it
 * is parcelable.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class PackageGroupPhotoModel(val imageId: String, val url: String, val isInternal: Boolean): Parcelable {

}
