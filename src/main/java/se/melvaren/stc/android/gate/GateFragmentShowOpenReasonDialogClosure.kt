/*
 * Holds a presenter and passes each pair of strings on to its processPinForGate, in the same way
 * as the onViewCreated callback.
 */
package se.melvaren.stc.android.gate

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to GatePresenter.processPinForGate
internal class GateFragmentShowOpenReasonDialogClosure(gatePresenter: Any?) :
    FunctionReferenceImpl(2, gatePresenter, GatePresenter::class.java, "processPinForGate", "processPinForGate(Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function2<String, String, Any?> {
    /**
     * The arity of 2 given to the constructor matches these two parameters; a receiver that is not
     * a GatePresenter fails on the cast.
     */
    override fun invoke(p0: String, p1: String) {
        (receiver as GatePresenter).processPinForGate(p0, p1)
    }
}
