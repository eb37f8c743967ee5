/*
 * Wraps MessageFragment.onSettingSelected as a function value that takes a NotificationType.
 */
package se.melvaren.stc.android.chat

import se.melvaren.stc.android.net.model.NotificationType

internal class MessageFragmentOnSettingSelected(private val receiver: MessageFragment) : (NotificationType) -> Unit {
    override fun invoke(p0: NotificationType) = receiver.onSettingSelected(p0)
}
