/*
 * Hands each Long emitted by an RxJava stream to STCWidget.onLongResult, together with the widget
 * name, preferences, context, int array and gate list fixed at construction.
 */
package se.melvaren.stc.android.widget

import android.content.Context

import io.reactivex.functions.Consumer

import java.util.ArrayList

import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.net.model.GateLite

class STCWidgetDetailsTimeout(private val name: String, private val manager: SharedPrefManager, private val context: Context, private val ints: IntArray, private val list: ArrayList<GateLite>) : Consumer<Long> {

    override fun accept(t: Long) {
        // The emitted value goes in as the last argument; the stored list is the same instance
        // passed in, not a copy.
        STCWidget.onLongResult(name, manager, context, ints, list, t)
    }

}
