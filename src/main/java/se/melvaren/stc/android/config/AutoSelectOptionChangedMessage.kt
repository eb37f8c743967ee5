/*
 * Immutable message telling whether the auto-select option is now enabled.
 */
package se.melvaren.stc.android.config

class AutoSelectOptionChangedMessage (private val isEnabled: Boolean) {
	 fun isEnabled(): Boolean {
		return isEnabled
	}
}
