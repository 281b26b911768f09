// Stand-in for Fiksu's tracking SDK (com.fiksu.asotracking), not served: keeps the application it
// was initialized with.
package com.fiksu.asotracking;

import android.app.Application;

public final class FiksuTrackingManager {

    private static Application application;

    private FiksuTrackingManager() {
    }

    public static synchronized void initialize(Application app) {
        application = app;
    }

    public static synchronized Application getApplication() {
        return application;
    }
}
