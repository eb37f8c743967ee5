/*
 * Returns the great-circle distance in kilometres between two latitude/longitude points given in
 * degrees, using the haversine formula. haversin supplies sin²(x/2).
 */
package se.melvaren.stc.android.utils

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Mean Earth radius in kilometres.
 */
private const val EARTH_RADIUS = 6371

fun distance(startLat: Double, startLong: Double, endLat: Double, endLong: Double): Double {

    val latDiff = Math.toRadians(endLat - startLat)
    val longDiff = Math.toRadians(endLong - startLong)
    val startLatRad = Math.toRadians(startLat)
    val endLatRad = Math.toRadians(endLat)

    val a: Double = haversin(latDiff) + (cos(startLatRad) * cos(endLatRad)) * haversin(longDiff)
    // c is the central angle in radians; one degree of latitude gives 6371 × π/180 ≈ 111.2 km.
    val c: Double = 2 * atan2(sqrt(a), sqrt(1 - a))

    return EARTH_RADIUS * c
}

fun haversin(value: Double): Double {
    return sin(value / 2).pow(2.0)
}
