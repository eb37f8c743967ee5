/*
 * Mutable text item with an id; bold and show flags default to true.
 */
package se.melvaren.stc.android.database.entites

class TableBookingDetails {
    var text: String? = null
    var id: String = ""
    var isBold: Boolean? = true
    var isShow: Boolean? = true
}
