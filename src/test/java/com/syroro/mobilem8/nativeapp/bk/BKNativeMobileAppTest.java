/*
 * Tests the BKNativeMobileApp Cordova activity under Robolectric by acting as its page's
 * JavaScript. start builds the activity, finds the CordovaWebView with id 100 and sends the
 * gap_init prompt, whose numeric answer is the secret that every later bridge prompt carries. poll
 * sends gap_poll prompts through the web chrome client, and exec sends a gap: call, then polls
 * until a plug-in result arrives. Other helpers feed accelerometer events and check the splash
 * dialog's flag image. The tests read their effects from shadows, the queued bridge messages, and
 * the analytics libraries' own state.
 */
package com.syroro.mobilem8.nativeapp.bk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BKNativeMobileAppTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    ActivityController<BKNativeMobileApp> controller;
    CordovaWebView web;
    private int secret;

    @Before
    public void addAccelerometer() {
        // The activity's shake detection registers a listener for this sensor, as the first test
        // counts.
        shadowOf(sensors).addSensor(accelerometer);
    }

    /** Starts the activity as Android does; then does what the page's cordova.js does first. */
    BKNativeMobileApp start(Intent intent) {
        controller = Robolectric.buildActivity(BKNativeMobileApp.class, intent).setup();
        web = (CordovaWebView) controller.get().findViewById(100);
        // An empty message with gap_init:0; the answer must parse as an int or
        // NumberFormatException is thrown.
        secret = Integer.parseInt(prompt("", "gap_init:0"));
        return controller.get();
    }

    /** cordova.js's prompt bridge to the native side. */
    private String prompt(String message, String defaultValue) {
        // The confirm callback does nothing; only the string result is read back.
        JsPromptResult result = new JsPromptResult(done -> { });
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "file:///android_asset/www/index_native.html", message, defaultValue, result);
        return result.getStringResult();
    }

    /** What the page's poll gets: the JavaScript and plug-in results queued for it. */
    String poll() {
        // Runs main-looper work first so any JavaScript it queues is included in this poll.
        shadowOf(Looper.getMainLooper()).idle();
        // Answers with an empty string when nothing is queued, as the URL test expects.
        return prompt("0", "gap_poll:" + secret);
    }

    /** Polls until the plug-in's result, run on Cordova's thread pool, arrives (5 s at most). */
    String exec(String service, String action, String args) throws Exception {
        // The args go in the message and gap:[secret,service,action,callbackId] in the default;
        // results name that callback id, cb.
        String messages = prompt(args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"cb\"]");
        // Up to 500 polls 10 ms apart, about 5 s; the result can still be empty when the loop
        // ends.
        for (int i = 0; i < 500 && messages.isEmpty(); i++) {
            Thread.sleep(10);
            messages = poll();
        }
        // Lets main-looper work queued in the meantime run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    private void shake(float x) {
        // Gravity stays on z while x varies; in the shake test, an x of 3 fires nothing and 40
        // fires the event.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, 0, SensorManager.GRAVITY_EARTH}).setTimestamp(System.nanoTime()).build());
    }

    /**
     * Expects the latest dialog to be showing, with the splash drawable behind and, as the second
     * child, an animated flag image with this size and position.
     */
    private void assertFlag(int width, int height, int x, int y) {
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(R.drawable.splash, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
        ImageView flag = (ImageView) content.getChildAt(1);
        assertEquals(width, flag.getLayoutParams().width);
        assertEquals(height, flag.getLayoutParams().height);
        assertEquals(x, (int) flag.getX());
        assertEquals(y, (int) flag.getY());
        assertTrue(((AnimationDrawable) flag.getBackground()).isRunning());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void startLoadsThePageUnderTheSplashWithTheFlagScaledToANarrowDisplay() {
        start(new Intent());
        assertEquals("file:///android_asset/www/index_native.html", shadowOf(web).getLastLoadedUrl());
        // frame1 is 400 x 240: on a 320 wide display it is scaled to the width, its bottom on the edge
        assertFlag(320, 192, 0, 480 - 192);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Ten seconds of looper time is enough for the splash to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void aFlagNarrowerThanTheDisplayKeepsItsSizeAndIsCentred() {
        start(new Intent());
        // On a 480 x 800 display the 400 x 240 flag fits, so it keeps its size: x = (480 - 400) /
        // 2 = 40, y = 800 - 240 = 560.
        assertFlag(400, 240, 40, 800 - 240);
    }

    @Test
    public void aUrlMatchingAWindowFragmentOpensInTheChildBrowserEscaped() throws Exception {
        // The empty entry between the commas does not make every URL match, as the menu URL below
        // shows.
        start(new Intent().putExtra("windowUrlIntercepts", "promo,,/terms"));
        WebView view = web;
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(view, "http://bk.com/promo?q=it's"));
        // The apostrophe is escaped with a backslash so it cannot end the JavaScript string.
        assertTrue(poll().contains("window.plugins.childBrowser.showWebPage('http://bk.com/promo?q=it\\'s',{showLocationBar:false});"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(view, "http://bk.com/menu"));
        assertEquals("", poll());
    }

    @Test
    public void aShakeFiresTheAndroidshakeEventUntilPaused() {
        start(new Intent());
        shake(3);
        assertEquals("file:///android_asset/www/index_native.html", shadowOf(web).getLastLoadedUrl());
        shake(40);
        // The shake is delivered by loading JavaScript that fires the androidshake document event.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("cordova.fireDocumentEvent('androidshake')"));
        controller.pause();
        // Pausing unregisters the accelerometer listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aDeepLinkIsSentToThePageOnNewIntentAndOnlyLoggedOnResume() throws Exception {
        Uri link = Uri.parse("bk://reset:8080/password?user=o'neil&token=t1");
        start(new Intent(Intent.ACTION_VIEW, link));
        // Launching with the link sends nothing to the page; only the new intent below does.
        assertEquals("", poll());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        String sent = poll();
        // The link is sent as JSON holding host, escaped path, scheme, port and the query
        // parameters in order, with the apostrophe escaped inside the single-quoted string.
        assertTrue(sent, sent.contains("window.localStorage.setItem('native.url.click.info','{\"host\":\"reset\",\"path\":\"\\\\/password\",\"scheme\":\"bk\",\"port\":8080,"
                + "\"params\":[{\"name\":\"user\",\"value\":\"o\\'neil\"},{\"name\":\"token\",\"value\":\"t1\"}]}')"));
        assertTrue(sent.contains("MobileM8.getNativeForgetPasswordParams(true)"));
    }

    @Test
    public void settingsShowOpensTheNamedSettingsScreen() throws Exception {
        start(new Intent());
        assertTrue(exec("AndroidSettingsPlugin", "show", "[\"ACTION_WIFI_SETTINGS\"]").contains("S01 cb"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
        // An unknown settings name still reports success but starts no activity.
        assertTrue(exec("AndroidSettingsPlugin", "show", "[\"ACTION_NO_SUCH\"]").contains("S01 cb"));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertTrue(exec("AndroidSettingsPlugin", "hide", "[]").contains("F09 cb"));
    }

    @Test
    public void flurrySessionsStartStopAndRestart() throws Exception {
        start(new Intent());
        // Arguments are the API key and the version name.
        assertTrue(exec("FlurryPlugin", "start", "[\"FLURRY-1\",\"2.1\"]").contains("S01 cb"));
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("FLURRY-1", FlurryAgent.getApiKey());
        assertEquals("2.1", FlurryAgent.getVersionName());
        exec("FlurryPlugin", "stop", "[]");
        assertFalse(FlurryAgent.isSessionActive());
        exec("FlurryPlugin", "restart", "[\"FLURRY-2\",\"2.2\"]");
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("FLURRY-2", FlurryAgent.getApiKey());
        // A start while a session is active fails, and pause gets the same F07 answer as the
        // unknown action at the end of the analytics test.
        assertTrue(exec("FlurryPlugin", "start", "[\"FLURRY-1\"]").contains("F08 cb"));
        assertTrue(exec("FlurryPlugin", "pause", "[]").contains("F07 cb"));
    }

    @Test
    public void analyticsHitsAreQueuedAndAFailedSendRestartsTheTracker() throws Exception {
        start(new Intent());
        // Counts earlier hits so that only this test's hits are checked.
        int before = GAServiceManager.getInstance().getQueuedHits().size();
        assertTrue(exec("GAPlugin", "start", "[\"UA-1\"]").contains("S01 cb"));
        assertEquals(30, GAServiceManager.getInstance().getDispatchPeriod());
        exec("GAPlugin", "trackPageView", "[\"home\"]");
        exec("GAPlugin", "trackEvent", "[\"order\",\"add\",\"whopper\",2]");
        exec("GAPlugin", "setCustomDimension", "[1,\"store 7\"]");
        exec("GAPlugin", "trackTiming", "[\"load\",120,\"menu\",\"cold\"]");
        exec("GAPlugin", "stop", "[]");
        // the tracker is closed: the send fails, the plug-in starts a new tracker and sends again
        assertTrue(exec("GAPlugin", "trackPageView", "[\"offers\"]").contains("S01 cb"));
        List<Map<String, String>> hits = GAServiceManager.getInstance().getQueuedHits();
        hits = hits.subList(before, hits.size());
        // Five hits in call order, from home to offers: the event value appears as "2", the custom
        // dimension as cd1 on the third, and the timing interval as "120".
        assertEquals(5, hits.size());
        assertEquals("home", hits.get(0).get("screen"));
        assertEquals("start", hits.get(0).get("sessionControl"));
        assertEquals("2", hits.get(1).get("value"));
        assertEquals("store 7", hits.get(2).get("cd1"));
        assertEquals("120", hits.get(3).get("interval"));
        assertEquals("offers", hits.get(4).get("screen"));
        assertEquals("UA-1", hits.get(4).get("trackingId"));
        // A non-numeric event value fails.
        assertTrue(exec("GAPlugin", "trackEvent", "[\"order\",\"add\",\"whopper\",\"many\"]").contains("F09 cb"));
        // an unknown action: execute answers false, so Cordova reports it at once
        assertTrue(prompt("[]", "gap:[" + secret + ",\"GAPlugin\",\"dance\",\"cb\"]").contains("F07 cb"));
    }

    @Test
    public void processStartInitializesFiksu() {
        // Fiksu got the application at process start, before any activity was built.
        assertSame(application, FiksuTrackingManager.getApplication());
        assertTrue(application instanceof FiksuInitializer);
    }
}
