/*
 * Notification stopwatch service bound to stopwatch id 3.
 */
package de.selmerex.floatingstopwatch.service.notification

class NotificationService3 : NotificationService() {

    override fun getNotificationStopWatchId() = 3
}
