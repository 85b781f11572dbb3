/*
 * Shared string constants: two purchase product IDs, plus the action names for closing the
 * floating stopwatch and the notification stopwatch.
 */
package de.selmerex.floatingstopwatch.util

const val PURCHASE_ID = "com.smoothmobile.floatingstopwatch.premiumpass"

const val LIFETIMEPURCHASE_ID = "com.smoothmobile.floatingstopwatch.lifetimepass"

const val CLOSE_FLOATING_STOPWATCH_INTENT = "de.selmerex.floatingstopwatch.CLOSE_FLOATING_STOPWATCH"

const val CLOSE_NOTIFICATION_STOPWATCH_INTENT =
    "de.selmerex.floatingstopwatch.CLOSE_NOTIFICATION_STOPWATCH"
