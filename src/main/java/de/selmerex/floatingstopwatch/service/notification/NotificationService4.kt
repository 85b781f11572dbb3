/*
 * Notification stopwatch service bound to stopwatch id 4.
 */
package de.selmerex.floatingstopwatch.service.notification

class NotificationService4 : NotificationService() {

    override fun getNotificationStopWatchId() = 4
}
