/*
 * Function-reference class with an invoke that casts its receiver to ActorPresenter and passes the
 * string on. A receiver of any other type makes invoke throw ClassCastException.
 */
package se.melvaren.stc.android.actor

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ActorPresenter.updateVehicleNumber
internal class ActorActivityOnCreateClosure(receiver: Any?) : FunctionReferenceImpl(1, receiver, ActorPresenter::class.java, "updateVehicleNumber", "updateVehicleNumber(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p0: String) {
        (receiver as ActorPresenter).updateVehicleNumber(p0)
    }
}
