/*
 * Sorts gate models by their name, in natural order, through compareValues.
 */
package se.melvaren.stc.android.gate

import se.melvaren.stc.android.actor.GateModel

class GatesByName : Comparator<GateModel> {
    override fun compare(model1: GateModel, model2: GateModel): Int {
        return compareValues(model1.name, model2.name)
    }
}
