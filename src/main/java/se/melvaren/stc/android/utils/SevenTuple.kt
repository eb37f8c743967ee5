/*
 * Immutable holder for seven values, with generated equals, hashCode and copy; it serializes only
 * if each component does.
 */
package se.melvaren.stc.android.utils

import java.io.Serializable

data class SevenTuple<A, B, C, D, E, F, G>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E,
    val sixth: F,
    val seventh: G
) : Serializable
