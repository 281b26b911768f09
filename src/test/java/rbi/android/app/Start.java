/*
 * Each test drives one app through its start-up and prints its state to System.out. None asserts
 * anything, so a run fails only when a step throws. The Capacitor test reuses
 * MainActivityTest.start. The Cordova test builds BKNativeMobileApp directly and looks at its
 * WebView and splash dialog, and the Expo test runs the Braintree module through
 * ExpoBraintreeModuleTest.
 */
package rbi.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syroro.mobilem8.nativeapp.bk.BKNativeMobileApp;

import expo.modules.braintree.BraintreeResult;
import expo.modules.braintree.ExpoBraintreeActivityKt;
import expo.modules.braintree.ExpoBraintreeModuleTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts each app under Robolectric the way Android starts it and prints what it shows.
 * Not part of the test run: see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void capacitor() {
        MainActivity activity = MainActivityTest.start();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("MainActivity resumed: " + activity.getWindow().getDecorView().isShown());
        System.out.println("plug-ins registered: " + activity.getBridge().getPlugins().keySet());
        System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cordova() {
        BKNativeMobileApp activity = Robolectric.buildActivity(BKNativeMobileApp.class).setup().get();
        System.out.println("BKNativeMobileApp resumed: " + activity.getWindow().getDecorView().isShown());
        // The WebView is looked up by view id 100; a view of another type at that id makes the
        // cast throw ClassCastException.
        System.out.println("page loaded: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        // The most recently shown dialog is taken to be the splash; if none was shown this is null
        // and the next line throws.
        Dialog splash = ShadowDialog.getLatestDialog();
        ViewGroup content = splash.findViewById(android.R.id.content);
        System.out.println("splash dialog showing: " + splash.isShowing() + ", " + content.getChildCount() + " views");
        // The flag is the second child of the splash's content view, and its background must be an
        // AnimationDrawable or the cast throws.
        android.view.View flag = content.getChildAt(1);
        AnimationDrawable frames = (AnimationDrawable) flag.getBackground();
        System.out.println("flag animation: " + frames.getNumberOfFrames() + " frames, running " + frames.isRunning()
                + ", " + flag.getLayoutParams().width + "x" + flag.getLayoutParams().height + " at " + flag.getX() + "," + flag.getY());
    }

    /** Does the Expo host's part: calls getPayPalNonce by name, runs the activity it asks for, hands the result back. */
    @Test
    public void expo() {
        ExpoBraintreeModuleTest host = new ExpoBraintreeModuleTest();
        host.startWorkManager();
        // get(0) takes the first value the call resolved with; anything other than a
        // BraintreeResult there throws ClassCastException.
        BraintreeResult result = (BraintreeResult) host.pay("getPayPalNonce", ExpoBraintreeActivityKt.PAYPAL).getValues().get(0);
        System.out.println("getPayPalNonce resolved: nonce=" + result.getNonce() + ", deviceData=" + result.getDeviceData()
                + ", details=" + result.getDetails() + ", error=" + result.getError());
    }
}
