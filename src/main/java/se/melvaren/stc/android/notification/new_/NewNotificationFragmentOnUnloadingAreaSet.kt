/*
 * Function object passing each UnloadingAreaSelection to the held fragment's onUnloadingAreSet; it
 * adds no logic of its own.
 */
package se.melvaren.stc.android.notification.new_

import se.melvaren.stc.android.booking.create.UnloadingAreaSelection

internal class NewNotificationFragmentOnUnloadingAreaSet(val receiver: NewNotificationFragment) :
    (UnloadingAreaSelection) -> Unit {

    override operator fun invoke(unloadingAreaSelection: UnloadingAreaSelection) {
        receiver.onUnloadingAreSet(unloadingAreaSelection)
    }
}
