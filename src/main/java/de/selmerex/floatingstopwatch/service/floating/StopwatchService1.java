/*
 * Floating stopwatch service whose id, set after base onCreate, is 1.
 */
package de.selmerex.floatingstopwatch.service.floating;

public class StopwatchService1 extends StopwatchService {

    @Override
    public void onCreate() {
        super.onCreate();

        setStopwatchId(1);
    }
}
