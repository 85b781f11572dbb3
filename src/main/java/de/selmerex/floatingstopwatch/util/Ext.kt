/*
 * Converts between dp and px with the system density, truncating any fraction.
 */
package de.selmerex.floatingstopwatch.util

import android.content.res.Resources

val Int.toPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Int.toDp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()
