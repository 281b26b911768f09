/*
 * Bridges JavaScript calls to the Flurry analytics agent. execute matches the action string and
 * runs start, stop, or a stop-then-start restart on Cordova's thread pool, then answers through
 * the callback context. A session start reads the Flurry id from data[0] and the version name from
 * data[1], and onDestroy ends the session.
 */
package com.syroro.mobilem8.nativeapp.plugins;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class FlurryPlugin extends CordovaPlugin {


	public static final String START    		= 	"start" ;
	public static final String STOP  			= 	"stop" ;
	public static final String RESTART  		= 	"restart" ;
	public static final String VERSION_NAME 	= 	"setAppVersion" ;
    private static final String TAG             =    "FlurryPlugin";

	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
	
		// Every successful branch reuses this OK result with an empty message, while failures
		// build their own result.
		final PluginResult result = new PluginResult(PluginResult.Status.OK, "");
		
		if (START.equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					try {
						// getString throws JSONException when an entry is missing, e.g. data of
						// ["id"] alone, so the catch answers JSON_EXCEPTION instead.
						start(data.getString(0), data.getString(1));				
						callbackContext.sendPluginResult(result);
						callbackContext.success();

					} catch (JSONException e) {

						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.JSON_EXCEPTION,
								"JSON Exception"));
					}
				}
			});

		} else if (STOP.equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {

				

				@Override
				public void run() {
					stop();
					callbackContext.sendPluginResult(result);
					callbackContext.success();
				}
			});

		} else if (RESTART.equals(action)) {
			Log.d(TAG,"restart called ");	
			cordova.getThreadPool().execute(new Runnable() {

				
				@Override
				public void run() {
					try {
						// The arguments are read only after stop, so a bad argument list leaves
						// the session ended without a new one.
						stop();
						start(data.getString(0), data.getString(1));
						callbackContext.sendPluginResult(result);
						callbackContext.success();
					} catch (JSONException e) {
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.JSON_EXCEPTION,
								"JSON Exception"));
					}
				}
			});

		} else {
			// Unsupported Action
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.INVALID_ACTION, "Invalid Action"));
		}
		// Returns true even for unknown actions, which have already been answered with
		// INVALID_ACTION.
		return true;
	}

	protected void start(String flurryId , String version ) {
		Log.d(TAG,"start called with Flurry id "+ flurryId );	
		// The version name is set before onStartSession is called.
		setAppVersion(version);
        // Tests the FLAG_DEBUGGABLE bit of the app flags; the result is only logged.
        boolean isDebuggable =  ( 0 != ( cordova.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        Log.d(TAG,"debuggable == in start  == "+ isDebuggable);

		FlurryAgent.onStartSession(cordova.getActivity(),flurryId);
		Log.d(TAG,"start called");	
	}

	protected void stop() {
		FlurryAgent.onEndSession(cordova.getActivity());
		Log.d(TAG,"stop called");
	}

	protected void setAppVersion(String version) {
		Log.d(TAG,"setAppVersion called with App versionname "+ version );	
		FlurryAgent.setVersionName(version);
	}
	
	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(cordova.getActivity());
		super.onDestroy();
	}
}
