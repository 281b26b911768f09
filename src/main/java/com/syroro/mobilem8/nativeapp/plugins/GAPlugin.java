/*
 * Bridges JavaScript calls to Google Analytics. execute maps each action string to a private
 * method run on Cordova's thread pool, reading typed arguments by position from data and answering
 * success or ERROR. start builds the shared tracker and stores the id in gaId. If a page-view,
 * event or custom-dimension call throws, for example while tracker is still null, it calls start
 * again with the stored id and a callback that retries the send once. stop and onDestroy close the
 * tracker.
 */
package com.syroro.mobilem8.nativeapp.plugins;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class GAPlugin extends CordovaPlugin {


	public static final String START    		 = "start" ;
	public static final String TRACK_PAGE_VIEW   = "trackPageView"   ;
	public static final String TRACK_EVENT       = "trackEvent"	  ;
	public static final String SET_CUSTOM_DIMENSION   = "setCustomDimension"	  ;
	public static final String STOP 			 = "stop" ; 
	public static final String TRACK_TIMING      = "trackTiming";	

	/**
	 * Shared by all actions, which run on pool threads, so start can replace these fields while
	 * other actions read them.
	 */
	private GoogleAnalytics instance ;
	private Tracker tracker ; 
	private String gaId ;
	private static final String TAG = "GAPlugin";


	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {

		if (START.equals(action)) {
			this.cordova.getThreadPool().execute(new Runnable() {

				

				@Override
				public void run() {
					try {
						// No callback is passed, so start only sets up the tracker.
						start(data.getString(0), null);				
						callbackContext.success();
					} catch (Throwable e) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
					}
				}
			});

		} else if (TRACK_PAGE_VIEW.equals(action)) {
			this.cordova.getThreadPool().execute(new Runnable() {

				
				@Override
				public void run() {
					try {
						trackPageView(data.getString(0));	
						callbackContext.success();
					} catch (Throwable e) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
					}
				}
			});

		} else if(TRACK_EVENT.equals(action)){
			this.cordova.getThreadPool().execute(new Runnable() {

				
				@Override
				public void run() {
					try{
						// Reads category, action, label and a numeric value in that order; a short
						// array or a wrong type throws into the catch, which answers ERROR.
						trackEvent(data.getString(0), data.getString(1), data.getString(2), data.getLong(3));
						callbackContext.success();
					}catch(Throwable e){
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
					}
				}
			});
		} else if(STOP.equals(action)){
			this.cordova.getThreadPool().execute(new Runnable() {

				
				@Override
				public void run() {
					stop();
					callbackContext.success();
				}
			});

		} else if(SET_CUSTOM_DIMENSION.equals(action)){
			this.cordova.getThreadPool().execute(new Runnable() {

				
				@Override
				public void run() {
					try{
						setCustomDimension(data.getInt(0), data.getString(1));
						callbackContext.success();
					}catch(Throwable e){
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
					}
				}
			});

		} else if (TRACK_TIMING.equals(action)) {
			this.cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					try{
						// The argument order differs from trackEvent: category, load time, name,
						// then label.
						trackTiming(data.getString(0), data.getLong(1), data.getString(2), data.getString(3));
						callbackContext.success();
					}catch(Throwable e){
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
					}
				}
			});

		} else {
			// Unknown actions get INVALID_ACTION sent from the pool, and execute also returns
			// false.
			this.cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					// Unsupported Action
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.INVALID_ACTION));
				}
			});
			return false ;
		}

		return true;
	}

	private void start(String gaId ,Callable<Void> callback ) {		
		try {
			Log.d(TAG,"start called with GA id "+ gaId );		
			this.gaId = gaId; 
			instance = GoogleAnalytics.getInstance(this.cordova.getActivity());
			// Sets the service manager's automatic dispatch period to 30.
			GAServiceManager.getInstance().setDispatchPeriod(30);

			boolean isDebuggable =  ( 0 != ( cordova.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
			Log.d(TAG,"debuggable == in start  == "+ isDebuggable);
			// GA debug output is on only when the app is built debuggable.
			instance.setDebug(isDebuggable);

			tracker = instance.getTracker(gaId);		
			// Marks the next hit from this tracker as starting a new session.
			tracker.setStartSession(true);	

			Log.d(TAG,"start called");	
			// The callback runs only after tracker is assigned, so the retry closures use the new
			// tracker; its exceptions are printed, not rethrown.
			if(callback != null){
				try {
					callback.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e1) {
			// Every setup failure is swallowed, so callers such as trackPageView return normally
			// and execute answers success even when setup failed.
			e1.printStackTrace();
		}

	}

	private void stop() {
		// Guards against a stop before start; afterwards the field still points at the closed
		// tracker.
		if(tracker != null){
			tracker.close();
		}

		Log.d(TAG,"stop called");
	}

	private void trackPageView(final String key) {

		Log.d(TAG,"sendView called with key "+ key );
		try{
			// With tracker still null this throws NullPointerException, which leads into the
			// start-and-retry path below.
			tracker.sendView(key);			
		}catch(Exception e){
			Callable<Void> call = new Callable<Void>() {
				@Override
				public Void call() throws Exception {				 
					try{			
						tracker.sendView(key);
					}catch(Exception e){				
					}
					return null;
				}

			};
			// Reuses the last id that start stored; any error from the retry is discarded.
			start(gaId,call);
		}
	}

	private void trackEvent(final String category,final String action,final String label,final long value){

		Log.d(TAG,"sendEvent called with  "+ category + " category , "+ action + " action , "+ label + " label and "+ value + " value");
		try{
			tracker.sendEvent(category, action, label, value);
		}catch(Exception e) {
			// Same recover-and-retry pattern as trackPageView, capturing all four event arguments.
			Callable<Void> call = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					try{
						tracker.sendEvent(category, action, label, value);
					}catch(Exception e){
					}
					return null;
				}
			};
			start(gaId,call);
		}
	}

	private void trackTiming(final String category,final long loadTime,final String name,final String label) {
		// There is no retry here, so any exception propagates to execute, which answers ERROR.
		tracker.sendTiming(category, loadTime, name, label);		
	}

	private void setCustomDimension(final int index,final String dimensionValue) {
		Log.d(TAG,"setCustomDimension called with  "+ index + " index , "+ dimensionValue + " value  ");
		try{
			tracker.setCustomDimension(index, dimensionValue);
			// A view hit follows so that the dimension just set is sent with it.
			tracker.sendView();
		}catch(Exception e) {
			Callable<Void> call = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					try{
						tracker.setCustomDimension(index, dimensionValue);
						tracker.sendView();
					}catch(Exception e){
					}
					return null;
				}
			};
			start(gaId, call );
		}
	}


	@Override
	public void onDestroy() {
		if (tracker != null){
			Log.d(TAG,"GA tracker stopped on destroy called");
			try{
				// The close is wrapped so that a failure cannot keep super.onDestroy from running.
				tracker.close();
			}catch(Exception e){
				Log.d(TAG,"GA tracker exception on destroy ",e);
			}       		
		}
		super.onDestroy();
	}  

}
