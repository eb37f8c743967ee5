/*
 * Holds a message sent over the bus: an integer type and, depending on the constructor, a string
 * resource id, a view identifier, or a view identifier with a description. The setters are
 * protected, so only subclasses can change the fields after construction. The companion constants
 * are the negative type codes the base views understand.
 */
package se.melvaren.stc.android.base

abstract class BaseMessage {

    val type: Int

    /**
     * Stays -1 unless the constructor taking a resource id is used.
     */
    var resId: Int = -1
        protected set

    var selectedView: String? = null
        protected set

    var desc: String? = null
        protected set



    constructor(type: Int) {
        this.type = type
    }

    constructor(type: Int, selectedView: String) {
        this.type = type
        this.selectedView = selectedView
    }

    constructor(type: Int, id: String, desc: String) {
        this.type = type
        this.selectedView = id
        this.desc = desc
    }

    constructor(type: Int, resId: Int) {
        this.type = type
        this.resId = resId
    }

    companion object {
        /**
         * handleBaseMessage handles only SHOW_TOAST, SHOW_PROGRESS and HIDE_PROGRESS.
         */
        const val SHOW_TOAST = -3
        const val SHOW_PROGRESS = -1
        const val HIDE_PROGRESS = -2
        const val FORBIDDEN = -5
        const val LOGIN_REQUIRED = -401
        const val SHOW_TOAST_STRING = -4
    }

}
