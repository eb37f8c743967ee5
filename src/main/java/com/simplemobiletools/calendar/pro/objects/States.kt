/*
 * Process-wide singleton holding one mutable flag, isUpdatingCalDAV, which starts false.
 */
package com.simplemobiletools.calendar.pro.objects

object States {
    var isUpdatingCalDAV = false
}
