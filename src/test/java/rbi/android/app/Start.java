package rbi.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
