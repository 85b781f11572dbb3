/*
 * Notification stopwatch service bound to stopwatch id 2.
 */
package de.selmerex.floatingstopwatch.service.notification

class NotificationService2 : NotificationService() {

    override fun getNotificationStopWatchId() = 2
}
