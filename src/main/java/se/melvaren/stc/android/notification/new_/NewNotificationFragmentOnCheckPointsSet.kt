/*
 * Function object forwarding a checkpoint-booking list to the held fragment's onCheckPointsSet,
 * usable wherever an (ArrayList) -> Unit callback is expected.
 */
package se.melvaren.stc.android.notification.new_

import se.melvaren.stc.android.database.entites.TableCheckPointsBooking

internal class NewNotificationFragmentOnCheckPointsSet(val receiver: NewNotificationFragment) :
    (ArrayList<TableCheckPointsBooking>) -> Unit {

    override operator fun invoke(checkPoints: ArrayList<TableCheckPointsBooking>) {
        receiver.onCheckPointsSet(checkPoints)
    }
}
