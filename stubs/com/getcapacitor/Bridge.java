// Stand-in for Capacitor 1.x (com.getcapacitor), not served: registers the plug-ins, loads the web
// page, and carries calls from the page's JavaScript (androidBridge.postMessage) to the plug-ins'
// @PluginMethod methods and their results back to window.Capacitor.fromNative.
package com.getcapacitor;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private static final String TAG = "Capacitor";
    public static final String START_URL = "file:///android_asset/public/index.html";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            registerPlugin(pluginClass);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        webView.loadUrl(START_URL);
    }

    private void registerPlugin(Class<? extends Plugin> pluginClass) {
        NativePlugin annotation = pluginClass.getAnnotation(NativePlugin.class);
        if (annotation == null) {
            Log.e(TAG, "NativePlugin annotation missing on " + pluginClass.getName());
            return;
        }
        String name = annotation.name().isEmpty() ? pluginClass.getSimpleName() : annotation.name();
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.setBridge(this);
            plugins.put(name, plugin);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Unable to load plugin " + name, e);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The registered plug-ins by the names the web layer calls them. */
    public Map<String, Plugin> getPlugins() {
        return plugins;
    }

    /** A call from the web layer: {pluginId, methodName, callbackId, options}. */
    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSObject message = new JSObject(json);
            String pluginId = message.getString("pluginId");
            String methodName = message.getString("methodName");
            JSONObject options = message.optJSONObject("options");
            PluginCall call = new PluginCall(this, pluginId, message.optString("callbackId"), methodName, new JSObject(options == null ? "{}" : options.toString()));
            Plugin plugin = plugins.get(pluginId);
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(pluginId + "." + methodName);
            }
            // The plug-in method runs at once on the calling thread, so its answer is evaluated
            // before postMessage returns; Capacitor itself posts plug-in calls to a background
            // handler thread.
            method.invoke(plugin, call);
        } catch (Exception e) {
            Log.e(TAG, "Unable to run the call " + json, e);
        }
    }

    void sendToWeb(JSObject message) {
        webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null);
    }
}
