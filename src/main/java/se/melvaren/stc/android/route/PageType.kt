/*
 * Kinds of pages the tab pager adapter maps to fragments.
 */
package se.melvaren.stc.android.route

enum class PageType {
    Gate, Route, Booking, Notifications, Settings, Chat
}
