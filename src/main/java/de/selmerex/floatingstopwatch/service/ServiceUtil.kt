/*
 * Helpers that ask the system's ActivityManager which of five stopwatch and five notification
 * service classes are running, and that turn a numeric id into one of those classes by name. Every
 * check goes through isRunning. The any functions stop at the first running service, while
 * notificationsRunning checks all five notification services.
 */
package de.selmerex.floatingstopwatch.service

import android.app.ActivityManager
import android.content.Context

import de.selmerex.floatingstopwatch.service.floating.StopwatchService1
import de.selmerex.floatingstopwatch.service.floating.StopwatchService2
import de.selmerex.floatingstopwatch.service.floating.StopwatchService3
import de.selmerex.floatingstopwatch.service.floating.StopwatchService4
import de.selmerex.floatingstopwatch.service.floating.StopwatchService5
import de.selmerex.floatingstopwatch.service.notification.NotificationService1
import de.selmerex.floatingstopwatch.service.notification.NotificationService2
import de.selmerex.floatingstopwatch.service.notification.NotificationService3
import de.selmerex.floatingstopwatch.service.notification.NotificationService4
import de.selmerex.floatingstopwatch.service.notification.NotificationService5

fun anyFloatingRunning(context: Context) : Boolean = (isRunning(context, StopwatchService1::class.java)
        || isRunning(context, StopwatchService2::class.java)
        || isRunning(context, StopwatchService3::class.java)
        || isRunning(context, StopwatchService4::class.java)
        || isRunning(context, StopwatchService5::class.java))

fun anyNotificationRunning(context: Context) : Boolean = (isRunning(context, NotificationService1::class.java)
        || isRunning(context, NotificationService2::class.java)
        || isRunning(context, NotificationService3::class.java)
        || isRunning(context, NotificationService4::class.java)
        || isRunning(context, NotificationService5::class.java))

/**
 * Unlike anyNotificationRunning, this never stops early: if services 1 and 4 are running, the
 * result is 2. Each check asks the ActivityManager again, so one call makes five system queries.
 */
fun notificationsRunning(context: Context) : Int {
    var counter = 0
    if (isRunning(context, NotificationService1::class.java))
        counter++
    if (isRunning(context, NotificationService2::class.java))
        counter++
    if (isRunning(context, NotificationService3::class.java))
        counter++
    if (isRunning(context, NotificationService4::class.java))
        counter++
    if (isRunning(context, NotificationService5::class.java))
        counter++
    return counter
}

fun isRunning(context: Context, serviceClass: Class<*>): Boolean {
    val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service: ActivityManager.RunningServiceInfo in
    manager.getRunningServices(Int.MAX_VALUE)) {
        // Fully qualified class names are compared, so only an exact match of package and class
        // counts.
        if (serviceClass.name.equals(service.service.className)) {
            return true
        }
    }

    return false
}

/**
 * For example, id 3 loads the class ending in NotificationService3. An id with no such class makes
 * Class.forName throw ClassNotFoundException.
 */
fun getClassForNotification(id: Int): Class<*> =
        Class.forName("de.selmerex.floatingstopwatch.service.notification.NotificationService$id")
fun getClassForFloating(id: Int): Class<*> =
        Class.forName("de.selmerex.floatingstopwatch.service.floating.StopwatchService$id")
