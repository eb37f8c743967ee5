/*
 * Orders Response by createdAt, latest first; with compareValues a null createdAt counts as
 * smallest and sorts last.
 */
package se.melvaren.stc.android.chat

import kotlin.comparisons.compareValues
import se.melvaren.stc.android.net.model.Response

class ResponseNewestFirst : Comparator<Response> {
    // newest first
    override fun compare(a: Response, b: Response): Int =
        compareValues(b.createdAt, a.createdAt)
}
