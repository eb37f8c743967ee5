/*
 * Function object passing each SendInvitationMessage straight to the held fragment's
 * onSendInvitation, without inspecting or changing the message.
 */
package se.melvaren.stc.android.notification.new_

import se.melvaren.stc.android.booking.create.SendInvitationMessage

internal class NewNotificationFragmentOnSendInvitation(val receiver: NewNotificationFragment) :
    (SendInvitationMessage) -> Unit {

    override operator fun invoke(sendInvitation: SendInvitationMessage) {
        receiver.onSendInvitation(sendInvitation)
    }
}
