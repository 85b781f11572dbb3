/*
 * Floating stopwatch service whose id, set after base onCreate, is 2.
 */
package de.selmerex.floatingstopwatch.service.floating;

public class StopwatchService2 extends StopwatchService {

    @Override
    public void onCreate() {
        super.onCreate();

        setStopwatchId(2);
    }
}
