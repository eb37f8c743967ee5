/*
 * Holds one order's package group for a route detail page, with its count already a display
 * string.
 */
package se.melvaren.stc.android.route.detail

data class PackageGroupUIModel(
    val reference: String,
    val orderNo: String,
    val origin: String?,
    val items: List<PackageItemUIModel>,
    val packageCount: String,
    val countRgbColourCode: String?
)
