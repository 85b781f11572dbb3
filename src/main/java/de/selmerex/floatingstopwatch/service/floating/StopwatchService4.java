/*
 * Floating stopwatch service whose id, set after base onCreate, is 4.
 */
package de.selmerex.floatingstopwatch.service.floating;

public class StopwatchService4 extends StopwatchService {

    @Override
    public void onCreate() {
        super.onCreate();

        setStopwatchId(4);
    }
}
