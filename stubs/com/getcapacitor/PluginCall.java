// Stand-in for Capacitor 1.x (com.getcapacitor), not served: one call from the web layer to a plug-in method.
package com.getcapacitor;

public class PluginCall {

    private final Bridge bridge;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;

    PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    /** The option's value, or null when the call did not carry it. */
    public String getString(String name) {
        return data.isNull(name) ? null : data.optString(name);
    }

    /** Answers the web layer's call with a result. */
    public void success(JSObject result) {
        JSObject message = new JSObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("success", Boolean.TRUE)
                .put("data", result);
        bridge.sendToWeb(message);
    }
}
