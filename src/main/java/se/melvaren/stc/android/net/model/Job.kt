/*
 * Describes a job record parsed from JSON by Gson, where each SerializedName maps a capitalised
 * JSON key to a Kotlin property.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * Gson fills these fields by reflection rather than through the constructor, so a key missing from
 * the JSON can leave a non-null-typed property holding null.
 */
data class Job(@SerializedName("JobID") val jobId: String, @SerializedName("CheckpointID") val checkpointID: String,
               @SerializedName("CreatedByUserID") val createdByUserID: String, @SerializedName("CurrentStatus") val currentStatus: String,
               @SerializedName("CurrentStatusDescription") val currentStatusDescription: String, @SerializedName("JobType") val jobType: String,
               @SerializedName("Created") val created: DateTime, @SerializedName("Timeout") val timeout: DateTime,
               @SerializedName("RequestPayload") val requestPayload: String, @SerializedName("ResponsePayload") val responsePayload: String,
               @SerializedName("CurrentJobTypeSpecificStatus") val currentJobTypeSpecificStatus: String)
