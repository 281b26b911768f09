/*
 * Exposes Android settings screens to JavaScript through a Cordova plugin. A static block uses
 * reflection to map each static ACTION_* field name of Settings to its intent action string.
 * execute hands the work to Cordova's thread pool, and the "show" action then posts to the UI
 * thread to look up args[0] in the map and start that settings activity.
 */
package com.syroro.mobilem8.nativeapp.plugins;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AndroidSettingsPlugin extends CordovaPlugin{

	private static String TAG = "AndroidSettingsPlugin";
	/**
	 * Filled once when the class loads, with keys such as "ACTION_WIFI_SETTINGS" mapped to
	 * "android.settings.WIFI_SETTINGS".
	 */
	static Map<String, String> actionMap = new HashMap<String, String>();

	static{
        Field fields[] = Settings.class.getDeclaredFields();
        for(Field field : fields){
            if(field.getName().startsWith("ACTION_")){
                if(Modifier.isStatic(field.getModifiers())){
                    try {
                    	// maps the field name to its intent action value
						actionMap.put(field.getName(),  field.get(null).toString());
					} catch (IllegalArgumentException e) {
						Log.e(TAG, e.getMessage(), e);
					} catch (IllegalAccessException e) {
						Log.e(TAG, e.getMessage(), e);
					}

                }
            }
        }
    }
	
	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "android settings Called with action "+action);
		// execute returns at once, and the result is always sent later from the pool thread.
		cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
	            if (action.equals("show")) {
	            	Log.d(TAG, "show() Called");
	            	cordova.getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							String reqSetting = "";
							try {
								// If args has no string at index 0, reqSetting stays empty; since
								// every key starts with ACTION_, the lookup then returns null and
								// nothing is started.
								reqSetting = args.getString(0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Log.d(TAG, "requested setting is == "+reqSetting);
							reqSetting = getSettingValue(reqSetting);
							Log.d(TAG, "requested setting actual value is == "+reqSetting);
        		            if (reqSetting != null) {
        		            	try {
        		            		cordova.getActivity().startActivity(new Intent(reqSetting));
        		            	}
        		            	catch (Exception e) {
        		            		e.printStackTrace();
        		            	}
        		            	
        		            }
            	            
    					}
    	        	});
	            	
	            	// OK is sent right after posting the UI task, so it does not confirm that the
	            	// settings screen opened.
	            	PluginResult result = new PluginResult(PluginResult.Status.OK);
		        	callbackContext.sendPluginResult(result);	            
	            }
	            else {
    		            // Any action other than "show" gets an ERROR result with this message.
    		            PluginResult.Status status = PluginResult.Status.ERROR;
    		            String message = "Unidentified method beign tried";
    		            Log.d(TAG, message);
    		            PluginResult result = new PluginResult(status, message);
    		            callbackContext.sendPluginResult(result);
    		        }
		}});
	    return true;
	}
	
	 /**
			 * @param matchString the name of a Settings ACTION_* field
			 * @return String containing the corresponding ACTION_* value, or null if unknown
			 */
	public static String getSettingValue(String matchString) {
      	    // Unknown names return null, which the caller treats as no screen to open.
      	    return actionMap.get(matchString);
         
    }
	

}
