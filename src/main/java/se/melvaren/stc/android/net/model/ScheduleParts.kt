/*
 * Carries one schedule part's validity range, week span, direction and pre-flex as mutable
 * nullable fields mapped to JSON keys by Gson.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

/**
 * Defaults such as WeekStart 0 and Direction "IN" apply only when those arguments are left out of
 * a constructor call.
 */
data class ScheduleParts(@SerializedName("ValidFrom")
                         var ValidFrom: String?,
                         @SerializedName("ValidTo")
                         var ValidTo: String?,
                         @SerializedName("WeekStart")
                         var WeekStart: Int?=0,
                         @SerializedName("WeekStop")
                         var WeekStop: Int?=0,
                         @SerializedName("IsSimpleSchedule")
                         var IsSimpleSchedule: Boolean?=true,
                         @SerializedName("Direction")
                         var Direction: String?="IN",
                         @SerializedName("PreFlex")
                         var PreFlex: Int?
)
