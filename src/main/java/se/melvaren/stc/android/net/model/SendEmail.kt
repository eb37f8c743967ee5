/*
 * Holds an email's recipient, subject and body, which Gson maps to the keys To, Subject and Body.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class SendEmail(@SerializedName("To")
                     var To: String="",
                     @SerializedName("Subject")
                     var Subject: String?="",
                     @SerializedName("Body")
                     var Body: String?="")
