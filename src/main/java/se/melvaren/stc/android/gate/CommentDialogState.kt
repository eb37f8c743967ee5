/*
 * Says whether the open-reason dialog shows both inputs or disables the pin or comment.
 */
package se.melvaren.stc.android.gate

enum class CommentDialogState {
    BOTH_VISIBLE,
    PIN_DISABLED,
    COMMENT_DISABLED
}
