package se.melvaren.stc.android.base

/**
 * Contains all the supported Dialog Types
 */
enum class DialogType {
    /**
     * Represents the type of dialog that has a positive and a negative button at the bottom
     */
    POSITIVE_NEGATIVE,

    /**
     * Represents the type of dialog that has just a positive button at the bottom
     */
    POSITIVE

}
