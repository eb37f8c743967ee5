/*
 * Groups a description with a nullable list of ScheduleParts under Gson-mapped JSON keys.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class Schedules(@SerializedName("ScheduleParts")
                     var ScheduleParts: ArrayList<ScheduleParts>?,
                     @SerializedName("Description")
                     var Description: String?)
