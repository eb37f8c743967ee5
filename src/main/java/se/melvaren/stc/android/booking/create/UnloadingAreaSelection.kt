package se.melvaren.stc.android.booking.create

import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.database.entites.TableCheckPointsBooking

/** The unloading area picked in UnloadingAreaSelectionDialog: its id, the area and the checkpoints. */
class UnloadingAreaSelection {
    var selectedItem: String = ""
    var selectedUnloadingAreas: TableBookingUnloadingArea? = null
    var selectedCheckPoints: ArrayList<TableCheckPointsBooking> = arrayListOf()
}
