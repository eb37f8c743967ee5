/*
 * Captures Joda DateTime as a Gson type so a type adapter can be registered for it.
 */
package se.melvaren.stc.android.config

import com.google.gson.reflect.TypeToken
import org.joda.time.DateTime

class DateTimeToken: TypeToken<DateTime>() {
}
