/*
 * String constants used as analytics event names, grouped into notification stopwatches, floating
 * stopwatches, purchases and the pay wall, and ads; EditStopwatchActivity passes
 * opened_edit_screen to Analytics.logEvent.
 */
package de.selmerex.floatingstopwatch.analytics

/**
 * The logged name is the string value, not the identifier, and some values are shorter than their
 * identifiers, such as "enabled_notif" here.
 */
const val enabled_notification = "enabled_notif"
const val opened_notification_screen = "opened_notifs_screen"
const val opened_edit_notification_screen = "opened_edit_notif_screen"
const val changed_notification_name = "changed_notif_name"

const val enabled_floating = "enabled_floating"
const val opened_edit_screen = "opened_edit_screen"
const val changed_stopwatch_name = "changed_stopwatch_name"
const val changed_stopwatch_pause_color = "changed_stopwatch_pause_color"
const val changed_stopwatch_run_color = "changed_stopwatch_run_color"
const val changed_stopwatch_text_color = "changed_stopwatch_text_color"
const val changed_stopwatch_size = "changed_stopwatch_size"
const val launched_all = "launched_all"
const val changed_countdown_interval = "changed_countdown_interval"

const val purchase_error = "purchase_error"
const val opened_pay_wall = "opened_pay_wall"
const val closed_pay_wall = "closed_pay_wall"
const val tap_monthly_sub = "tap_monthly_sub"
const val success_monthly_sub = "success_monthly_sub"
const val success_lifetime_pass = "success_lifetime_pass"
const val tap_lifetime_pass = "tap_lifetime_pass"

const val ad_request_error = "ad_request_error"
