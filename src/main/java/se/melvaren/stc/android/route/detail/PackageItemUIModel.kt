/*
 * One package within a group; isSelected is a var so the selection can change in place.
 */
package se.melvaren.stc.android.route.detail

data class PackageItemUIModel(
    val id: String,
    val description: String?,
    val reference: String?,
    val type: String?,
    var isSelected: Boolean
)
