package se.melvaren.stc.android.gate

import se.melvaren.stc.android.actor.GateModel

class GateFragmentSortGatesInlinedCompareByClosure<T> : Comparator<T> {
    override fun compare(model1: T, model2: T): Int {
        return compareValues((model1 as GateModel).name, (model2 as GateModel).name)
    }
}
