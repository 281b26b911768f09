// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), not served: holds the
// hits that trackers send until they are dispatched, and the dispatch period.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private final List<Map<String, String>> queuedHits = new ArrayList<>();
    private int dispatchPeriod = 1800;

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public synchronized int getDispatchPeriod() {
        return dispatchPeriod;
    }

    synchronized void queue(Map<String, String> hit) {
        queuedHits.add(hit);
    }

    /** The hits waiting for dispatch, oldest first. */
    public synchronized List<Map<String, String>> getQueuedHits() {
        return new ArrayList<>(queuedHits);
    }
}
