/*
 * Immutable six-value holder; it serializes only if each of its components does.
 */
package se.melvaren.stc.android.utils

import java.io.Serializable

data class SexTuple<A, B, C, D, E, F>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E,
    val sixth: F
) : Serializable
