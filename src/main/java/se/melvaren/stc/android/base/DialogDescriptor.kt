/*
 * Describes a dialog by its type and resource ids; negativeText defaults to -1.
 */
package se.melvaren.stc.android.base

data class DialogDescriptor(
    val type: DialogType,
    val title: Int,
    val message: Int,
    val positiveText: Int,
    val messageParam: Array<String>? = null,
    val negativeText: Int = -1
)
