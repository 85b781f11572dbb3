/*
 * Notification stopwatch service bound to stopwatch id 5.
 */
package de.selmerex.floatingstopwatch.service.notification

class NotificationService5 : NotificationService() {

    override fun getNotificationStopWatchId() = 5
}
