/*
 * Notification stopwatch service bound to stopwatch id 1.
 */
package de.selmerex.floatingstopwatch.service.notification

class NotificationService1 : NotificationService() {

    override fun getNotificationStopWatchId() = 1
}
