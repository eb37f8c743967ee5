package se.melvaren.stc.android.base

import se.melvaren.stc.android.config.RxBus

abstract class BasePresenter<T : BaseMessage>(private val bus: RxBus) {

    /**
     * Returns whether the UI component is visible or not
     *
     * @return `true` if the UI component is visible
     */
    open var isViewVisible = false
        set(visible) {
            if (visible) {
                // Messages are queued at the front, so walking from the end sends them oldest
                // first; removing by index keeps earlier indices valid.
                for (i in pendingMessages.indices.reversed()) {
                    bus.send(pendingMessages[i])
                    pendingMessages.removeAt(i)
                }
            }
            // Set after flushing, so the queue is always empty by the time the view counts as
            // visible.
            field = visible
        }

    /**
     * Holds `messages` for later delivery when `Activity` is visible again
     */
    protected val pendingMessages: MutableList<T> = ArrayList()

    /**
     * Cleans up
     */
    abstract fun destroy()

    /**
     * Sends `message` if the UI component is visible, otherwise queues it
     */
    protected fun sendMessageToUI(message: T) {
        if (isViewVisible) {
            bus.send(message)
        } else {
            // Newest goes first; the reverse loop in the setter restores arrival order.
            pendingMessages.add(0, message)
        }
    }
}
