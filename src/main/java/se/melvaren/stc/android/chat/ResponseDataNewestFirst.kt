/*
 * Orders ResponseData by createdAt, latest first; compareValues treats null as smallest, so items
 * without createdAt sort last.
 */
package se.melvaren.stc.android.chat

import kotlin.comparisons.compareValues
import se.melvaren.stc.android.net.model.ResponseData

class ResponseDataNewestFirst : Comparator<ResponseData> {
    // newest first
    override fun compare(a: ResponseData, b: ResponseData): Int =
        compareValues(b.createdAt, a.createdAt)
}
