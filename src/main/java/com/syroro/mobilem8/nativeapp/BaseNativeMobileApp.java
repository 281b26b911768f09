/*
 * Runs a Cordova activity that loads the bundled start page and connects Android events to the
 * page's JavaScript. An intent extra of comma-separated URL fragments decides which navigations go
 * to the page's child browser rather than the main web view. A shake detector is created in
 * onCreate, paused and resumed with the activity, and turns each shake into an 'androidshake'
 * document event. The intent data URI that starts or re-enters the app is turned into JSON, and on
 * a new intent it is stored in the page's localStorage before page functions are called. onCreate
 * must run before onResume and onPause, because both use the detector it creates.
 */
package com.syroro.mobilem8.nativeapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.syroro.mobilem8.nativeapp.shake.ShakeDetectActivity;
import com.syroro.mobilem8.nativeapp.shake.ShakeDetectActivityListener;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseNativeMobileApp  extends DroidGap {
    private final static String TAG = "BaseNativeMobileApp";
    /**
     * Substring patterns for URLs that open in the child browser; the list is static, so all
     * instances share it, and each onCreate replaces it.
     */
    private static List<String> WINDOW_URLS = new ArrayList<String>(3);
    ShakeDetectActivity shakeDetectActivity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BaseNativeMobileApp app = this;
        // loadUrl below waits 15000 ms for the page before timing out, and its second argument is
        // the splash wait in ms passed to DroidGap.
        super.setIntegerProperty("loadUrlTimeoutValue", 15000);
        super.loadUrl("file:///android_asset/www/index_native.html", 10000);
        Log.d(TAG, "onCreate called");
        // A null or empty extra leaves the list empty, so every navigation then falls through to
        // the default Cordova handling.
        buildOpenWindowUrls(getIntent().getStringExtra("windowUrlIntercepts"));
        appView.setWebViewClient(new CordovaWebViewClient(this, appView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overrideUrl = false;
                if (shouldOpenUrlInWindow(url)) {
                    Log.d(TAG, "url is  windowable " + url);
                    // The URL is escaped so a quote or backslash in it cannot end the
                    // single-quoted JS string; returning true keeps the main web view from loading
                    // it.
                    app.sendJavascript("javascript:window.plugins.childBrowser.showWebPage('" + escapeForJsString(url) + "',{showLocationBar:false});");
                    overrideUrl = true;
                } else {
                    overrideUrl = super.shouldOverrideUrlLoading(view, url);
                }
                return overrideUrl;
            }

             private boolean shouldOpenUrlInWindow(String url){
                 boolean result = false;
                 for (String cUrl:WINDOW_URLS){
                          if (url.contains(cUrl)){
                              result = true;
                              break;
                          }
                 }

                 return result;
            }
        });
        //shake detection
        shakeDetectActivity = new ShakeDetectActivity(this); // framework specific
        shakeDetectActivity.addListener(new ShakeDetectActivityListener() {
            public void shakeDetected() {
                app.triggerShakeDetected();
            }
        });
    }

    private void buildOpenWindowUrls(String urls){
        // A fresh list on each call keeps patterns from an earlier intent from lingering. For
        // example, "a.com,/help" gives ["a.com", "/help"], and StringTokenizer skips empty tokens,
        // so "a,,b" gives two entries.
        WINDOW_URLS = new ArrayList<String>(3);
        if (urls !=null && urls.length()>0){
            StringTokenizer tok = new StringTokenizer(urls,",");
            while (tok.hasMoreTokens()){
                WINDOW_URLS.add(tok.nextToken());
            }
        }
    }

    public void onResume(){
       Log.d(TAG, "onResume called");
            super.onResume();
            shakeDetectActivity.onResume();//framework specific
            // With pageLoad true, the URI fields are only put into JSON and nothing is sent to the
            // page.
            interceptLinkClick(getIntent(),true);
    }

    @Override
    protected void onPause()
    {
       // The detector is paused before super.onPause, the reverse of the order in onResume.
       shakeDetectActivity.onPause();
       super.onPause();
    }


    public void triggerShakeDetected(){
        Log.d("SHAKE","shake detected ");
        // The try/catch inside the script logs to the console instead of failing when cordova is
        // not defined on the page.
        appView.loadUrl("javascript:try{cordova.fireDocumentEvent('androidshake');}catch(e){console.log('exception firing androidshake event from native '+e);};");
    }


    @Override
    protected void onNewIntent(Intent intent) {
            Log.d(TAG, "onNewIntent called");
            super.onNewIntent(intent);
            interceptLinkClick(intent,false);

    }

     private void interceptLinkClick(Intent intent,boolean pageLoad){
             // Get the link data the app was opened with
            Uri uri = intent.getData();
            if (uri!=null){
               try {
                  Log.d(TAG, "uri host --> "+uri.getHost());
                  Log.d(TAG, "uri path --> "+uri.getPath());
                  JSONObject clickJson = new JSONObject();
                  clickJson.put("host",uri.getHost());
                  clickJson.put("path", uri.getPath());
                  clickJson.put("scheme",uri.getScheme());
                  clickJson.put("port",uri.getPort());
                  if (!pageLoad){
                   JSONArray  paramsArray = new JSONArray();
                   if (uri.getQueryParameterNames()!=null){
                           for (String key: uri.getQueryParameterNames()){
                                Log.d(TAG, " query name  --> "+key);
                                JSONObject param = new JSONObject();
                                param.put("name",key);
                                param.put("value",uri.getQueryParameter(key));
                                paramsArray.put(param);
                           }
                           clickJson.put("params",paramsArray);
                       }
                   // The JSON is escaped because it is placed inside a single-quoted JS literal.
                   String jsonString = escapeForJsString(clickJson.toString());
                   // The link info is stored in localStorage before the page functions below are
                   // invoked.
                   sendJavascript("javascript:window.localStorage.setItem('native.url.click.info','"+jsonString+"')");
                   sendJavascript("javascript:console.log('from native mob app : Ext android ? = '+Ext.is.Android)");
                   sendJavascript("javascript:MobileM8.getNativeForgetPasswordParams(true)");
                  }
                } catch (Exception e) {
                   // Any failure here, including the exception Android's Uri throws for query
                   // names on a non-hierarchical URI, is logged and the link is dropped.
                   Log.e(TAG,"error in json parsing of urls ",e);
                }
            }

    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJsString(String value){
        if (value == null){
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
