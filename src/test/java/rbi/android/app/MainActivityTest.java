/*
 * Robolectric tests that start MainActivity as Android would and then drive it the way its page
 * does. start() registers the Radar init provider before building the activity. call() sends one
 * AppPermissions message to the bridge and unpacks the answer that the bridge evaluated in the
 * WebView. The MParticle singleton is process state that every test shares, so it is cleared after
 * each one.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.getcapacitor.Bridge;
import com.mparticle.MParticle;
import com.mparticle.MParticleOptions;

import io.radar.sdk.Radar;
import io.radar.sdk.internal.RadarInitProvider;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopMParticle() {
        // Without this, an instance started in one test would still exist in the next, and the
        // assertNull in onStartEnablesPushOnlyWhenMParticleIsStarted would depend on test order.
        MParticle.setInstance(null);
    }

    /** Android installs the app's content providers before its first activity starts. */
    static MainActivity start() {
        Robolectric.setupContentProvider(RadarInitProvider.class, "rbi.android.app.radarinitprovider");
        // setup() runs create, start, postCreate, resume and visible in turn, so onStart has
        // already run when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A call the way the page's JavaScript makes it; returns what the bridge answered the page. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        bridge.postMessage("{\"pluginId\":\"AppPermissions\",\"methodName\":\"" + method
                + "\",\"callbackId\":\"7\",\"options\":" + options + "}");
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The bridge answers with window.Capacitor.fromNative({...}), and the text between the
        // first '(' and the last ')' is that JSON object; if no script was evaluated, js is null
        // and this throws.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("7", answer.getString("callbackId"));
        return answer.getJSONObject("data");
    }

    @Test
    public void startInitializesRadarAndRegistersTheSevenPluginsAndLoadsThePage() {
        MainActivity activity = start();
        assertEquals(app.getString(R.string.radar_publishable_key), Radar.INSTANCE.getPublishableKey$sdk_release());
        // The registered plug-ins keep their registration order, so comparing lists checks the
        // order as well as the names.
        assertEquals(Arrays.asList("AppPermissions", "LegacyImport", "CapacitorMparticleIntegration",
                "MParticleSessionManagerPlugin", "RadarPlugin", "GooglePayPlugin", "SentryPlugin"),
                Arrays.asList(activity.getBridge().getPlugins().keySet().toArray()));
        assertEquals(Bridge.START_URL, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void onStartEnablesPushOnlyWhenMParticleIsStarted() {
        start();
        assertNull(MParticle.getInstance());

        // A second activity is started after MParticle so that its onStart sees a running
        // instance; the sender id is then read back from MParticle's preferences file.
        MParticle.start(MParticleOptions.builder(app).credentials("key", "secret").build());
        start();
        assertEquals(app.getString(R.string.gcm_defaultSenderId),
                app.getSharedPreferences("mp_preferences", Context.MODE_PRIVATE).getString("mp::push_sender_id", null));
    }

    @Test
    public void statusReportsCoarseLocationAndNotImplementedForOtherTypes() throws Exception {
        MainActivity activity = start();
        assertEquals("notDetermined", call(activity, "status", "{\"value\":\"location\"}").getString("status"));
        // Coarse location alone is enough for authorized.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("authorized", call(activity, "status", "{\"value\":\"location\"}").getString("status"));
        assertEquals("notImplemented", call(activity, "status", "{\"value\":\"camera\"}").getString("status"));
    }

    @Test
    public void promptAnswersNotImplemented() throws Exception {
        assertEquals("notImplemented", call(start(), "prompt", "{\"value\":\"location\"}").getString("status"));
    }
}
