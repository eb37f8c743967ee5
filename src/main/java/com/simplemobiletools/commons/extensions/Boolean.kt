/*
 * Converts a Boolean to an Int: true becomes 1, false becomes 0.
 */
package com.simplemobiletools.commons.extensions

fun Boolean.toInt() = if (this) 1 else 0
