// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), not served: turns
// each send into a hit queued at GAServiceManager; a closed tracker refuses every call.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final Map<String, String> customDimensions = new HashMap<>();
    private boolean startSession;
    private boolean closed;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setStartSession(boolean startSession) {
        assertOpen();
        this.startSession = startSession;
    }

    public void setCustomDimension(int index, String value) {
        assertOpen();
        customDimensions.put("cd" + index, value);
    }

    public void sendView() {
        sendView(null);
    }

    public void sendView(String screenName) {
        Map<String, String> hit = hit("appview");
        hit.put("screen", screenName);
        send(hit);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Map<String, String> hit = hit("event");
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label);
        hit.put("value", String.valueOf(value));
        send(hit);
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        Map<String, String> hit = hit("timing");
        hit.put("category", category);
        hit.put("interval", String.valueOf(intervalInMilliseconds));
        hit.put("name", name);
        hit.put("label", label);
        send(hit);
    }

    public void close() {
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }

    private Map<String, String> hit(String type) {
        assertOpen();
        Map<String, String> hit = new HashMap<>(customDimensions);
        hit.put("trackingId", trackingId);
        hit.put("hitType", type);
        if (startSession) {
            hit.put("sessionControl", "start");
            startSession = false;
        }
        return hit;
    }

    /**
     * Hits only join GAServiceManager's in-memory list, which this stub never dispatches; Google
     * Analytics v2 stores hits locally and dispatches them on its dispatch period.
     */
    private void send(Map<String, String> hit) {
        customDimensions.clear();
        GAServiceManager.getInstance().queue(hit);
    }

    private void assertOpen() {
        if (closed) {
            throw new IllegalStateException("Tracker closed");
        }
    }
}
