/*
 * Answers permission-status queries from the web layer through a Capacitor plugin. status reads
 * the requested type from the call's value and, for location only, maps the coarse-location check
 * to authorized or notDetermined. prompt reports notImplemented for any input.
 */
package rbi.android.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin()
public class AppPermissions extends Plugin {

    private static final String TAG = "RBIPermissions";

    @PluginMethod()
    public void status(PluginCall call) {
        String type = call.getString("value");

        JSObject ret = new JSObject();

        // Only location is handled; any other type resolves at once with notImplemented and skips
        // the permission check.
        if (!type.equals("location")) {
            ret.put("status", "notImplemented");
            call.success(ret);
            return;
        }

        int status = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // The check cannot tell a refusal from never being asked, so both report notDetermined.
        // Only a granted permission reports authorized.
        if (status == PackageManager.PERMISSION_DENIED) {
            ret.put("status", "notDetermined");
        } else {
            // This is reached only for a non-denied result; only PERMISSION_GRANTED maps to
            // authorized, and any other code falls back to notDetermined.
            switch (status) {
                case PackageManager.PERMISSION_GRANTED:
                    ret.put("status", "authorized");
                    break;
                default:
                    ret.put("status", "notDetermined");
            }
        }

        call.success(ret);
    }

    @PluginMethod()
    public void prompt(PluginCall call) {
        call.getString("value");

        JSObject ret = new JSObject();

        // No permission request is made here, so every type gets notImplemented.
        ret.put("status", "notImplemented");

        call.success(ret);
    }

}
