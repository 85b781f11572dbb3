/*
 * Floating stopwatch service whose id, set after base onCreate, is 5.
 */
package de.selmerex.floatingstopwatch.service.floating;

public class StopwatchService5 extends StopwatchService {

    @Override
    public void onCreate() {
        super.onCreate();
        setStopwatchId(5);
    }
}
