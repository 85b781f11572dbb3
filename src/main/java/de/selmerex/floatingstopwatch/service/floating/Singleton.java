/*
 * Static timestamp the stopwatch refresh loop sets every 50 ms.
 */
package de.selmerex.floatingstopwatch.service.floating;

public class Singleton {
    public static long now = 0L;
}
