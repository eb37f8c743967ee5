/*
 * Gson maps the token reply's snake_case keys onto these properties; only refreshToken is declared
 * nullable.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("refresh_token") val refreshToken: String?
)
