// Stand-in for the Flurry analytics agent (com.flurry.android): served versions lack
// onStartSession(Context, String). Keeps the session state it is told.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static String apiKey;
    private static String versionName;
    private static boolean sessionActive;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        sessionActive = true;
    }

    public static synchronized void onEndSession(Context context) {
        sessionActive = false;
    }

    public static synchronized void setVersionName(String version) {
        versionName = version;
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized String getVersionName() {
        return versionName;
    }
}
