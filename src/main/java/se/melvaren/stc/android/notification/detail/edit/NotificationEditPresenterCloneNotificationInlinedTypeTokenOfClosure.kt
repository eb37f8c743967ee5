/*
 * Subclasses Gson's TypeToken so the Joda DateTime type is kept at runtime.
 */
package se.melvaren.stc.android.notification.detail.edit

import com.google.gson.reflect.TypeToken

import org.joda.time.DateTime

class NotificationEditPresenterCloneNotificationInlinedTypeTokenOfClosure : TypeToken<DateTime>()
