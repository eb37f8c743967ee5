/*
 * Sorts GateLite items so the closest gate comes first, comparing only their distance values.
 */
package se.melvaren.stc.android.widget

import java.util.Comparator

import se.melvaren.stc.android.net.model.GateLite

// Orders gates by ascending distance.
class GatesNearestFirst : Comparator<GateLite> {
    override fun compare(o: GateLite, o1: GateLite): Int {
        // compareValues returns a negative, zero or positive result, and a null distance, if
        // allowed, sorts before any non-null one.
        return compareValues(o.distance, o1.distance)
    }
}
