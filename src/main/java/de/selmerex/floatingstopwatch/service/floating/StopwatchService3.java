/*
 * Floating stopwatch service whose id, set after base onCreate, is 3.
 */
package de.selmerex.floatingstopwatch.service.floating;

public class StopwatchService3 extends StopwatchService {

    @Override
    public void onCreate() {
        super.onCreate();

        setStopwatchId(3);
    }
}
