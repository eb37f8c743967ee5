/*
 * Tells whether a view's visibility is exactly VISIBLE.
 */
package com.simplemobiletools.commons.extensions

import android.view.View

fun View.isVisible() = visibility == View.VISIBLE
