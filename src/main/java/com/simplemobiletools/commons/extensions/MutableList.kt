/*
 * Splits a list into consecutive chunks of at most chunkSize elements, each copied into its own
 * ArrayList.
 */
package com.simplemobiletools.commons.extensions

fun <T> List<T>.getChoppedList(chunkSize: Int = 50): ArrayList<ArrayList<T>> {
    val list = ArrayList<ArrayList<T>>()
    val size = this.count()
    var index = 0

    while (index < size) {
        // For example, size 120 with chunkSize 50 gives ranges 0-50, 50-100 and 100-120, and an
        // empty list gives no chunks.
        val count = Math.min(size, index + chunkSize)
        val subList = subList(index, count).toMutableList() as ArrayList<T>
        list.add(subList)
        index += chunkSize
    }

    return list
}
