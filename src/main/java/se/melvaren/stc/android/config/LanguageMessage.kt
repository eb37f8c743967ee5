/*
 * Declares an empty class with no members, usable only as a type.
 */
package se.melvaren.stc.android.config

class LanguageMessage
