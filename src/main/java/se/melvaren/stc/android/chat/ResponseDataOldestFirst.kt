/*
 * Orders ResponseData by createdAt ascending; compareValues ranks a null createdAt lowest, so
 * those items come first.
 */
package se.melvaren.stc.android.chat

import kotlin.comparisons.compareValues
import se.melvaren.stc.android.net.model.ResponseData

class ResponseDataOldestFirst : Comparator<ResponseData> {
    override fun compare(a: ResponseData, b: ResponseData): Int =
        compareValues(a.createdAt, b.createdAt)
}
