/*
 * Holds a coordinate pair and whether the fix was flagged as mocked.
 */
package se.melvaren.stc.android.location

data class STCLocation(val latitude: Double, val longitude: Double, val isMocked: Boolean)
