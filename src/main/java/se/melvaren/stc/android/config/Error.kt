/*
 * Names eleven failure kinds as enum constants, so callers can branch on them with when.
 */
package se.melvaren.stc.android.config

enum class Error {
    NETWORK_ERROR,
    NOT_FOUND,
    INVALID_STATE,
    UN_PROCESSABLE,
    INVALID_FORMAT,
    INVALID_CREDENTIALS,
    UNKNOWN_ERROR,
    UNAUTHORIZED,
    FORBIDDEN,
    CANCELLED,
    EXPIRED
}
