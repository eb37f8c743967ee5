/*
 * Function object passing each RecipientSelection straight to the held fragment's onRecipientSet;
 * it keeps no state beyond that fragment.
 */
package se.melvaren.stc.android.notification.new_

import se.melvaren.stc.android.booking.create.RecipientSelection

internal class NewNotificationFragmentOnRecipientSet(val receiver: NewNotificationFragment) : (RecipientSelection) -> Unit {

    override operator fun invoke(recipientSelection: RecipientSelection) {
        receiver.onRecipientSet(recipientSelection)
    }
}
