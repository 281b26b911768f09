// Stand-in for Capacitor 1.x (com.getcapacitor), not served: the base class of a bridge plug-in.
package com.getcapacitor;

import android.app.Activity;

public class Plugin {

    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
