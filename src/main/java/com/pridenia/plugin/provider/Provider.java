/*
 * Cordova plugin with a single action, "provider", that dispatches on args[0]. It keeps a server
 * URL and cache entries in the "filecontext" SharedPreferences. It also opens URIs and location
 * settings, reports status bar height, app version and Wi-Fi IP, and configures UpdateConfig
 * before creating an UpdateManager. Every execute call stores its CallbackContext in a static
 * field, so msgHandler can later answer the most recent caller. String and int reads fall back
 * from filecontext to the Cordova preferences.
 */
package com.pridenia.plugin.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.pridenia.plugin.provider.utils.Utils;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class 提供原生数据
 */
public class Provider extends CordovaPlugin {
	/**
	 * Bound to the Looper of the thread that loads the class. what 0 sends an error with msg.obj's
	 * text, 1 sends success with it, and 100 sends "ok". Other codes are ignored. Cases 0 and 1
	 * need a non-null msg.obj.
	 */
	public static Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mCallbackContext == null)
				return;
			
			switch (msg.what) {
			case 0:	//失败
				mCallbackContext.error(msg.obj.toString());
				break;
			case 1:
				mCallbackContext.success(msg.obj.toString());
				break;
			case 100:
				mCallbackContext.success("ok");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	public UpdateManager updateManager;
	
	/**
	 * Overwritten on each execute, so a reply sent through msgHandler reaches only the latest
	 * call.
	 */
	private static CallbackContext mCallbackContext;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	
	@Override
	public boolean execute(String actionName, JSONArray args, CallbackContext callbackContext)
			throws JSONException
	{
		mCallbackContext = callbackContext;
		// Any other action name returns false, which Cordova treats as an unknown action.
		if (actionName.equals("provider"))
		{
			if ("getServerUrl".equals(args.getString(0))) {
				callbackContext.success(getSharedPreference("DefaultServerUrl", ""));
			} else if ("setServerUrl".equals(args.getString(0))) {
				String sUrl = args.getString(1);
				String cUrl = getSharedPreference("DefaultServerUrl", "");
				if (sUrl == null) {
					callbackContext.error("no");
				} else {
					// An empty or unchanged URL still gets "ok" but is not written.
					if (sUrl.length() > 0 && !sUrl.equals(cUrl)) {
						setSharedPreference("DefaultServerUrl", sUrl);
					}
					callbackContext.success("ok");
				}
			} else if ("open".equals(args.getString(0))) {
				try {
					// On failure the error is only printed, and the callback gets no reply in
					// either case.
					Uri uri = Uri.parse(args.getString(1));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					cordova.getActivity().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("goLocationSetting".equals(args.getString(0))) {
				try {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					cordova.getContext().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("getStatusBarHeight".equals(args.getString(0))) {//将状态栏高度返回给js层
				// 30 is the fallback in dp. Dividing the pixel dimension by density gives dp, so
				// 72 px at density 3.0 returns 24.
				float result = 30.0F;
				int resourceId = cordova.getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
			    if (resourceId > 0) {
					float density = cordova.getActivity().getResources().getDisplayMetrics().density;
					result = cordova.getActivity().getResources().getDimension(resourceId) / density;
			    }
			    callbackContext.success(Math.round(result));
			} else if ("getAppVersion".equals(args.getString(0))) {
				try {
					PackageManager manager = cordova.getActivity().getPackageManager();
					String packageName = cordova.getActivity().getPackageName();
					PackageInfo info = manager.getPackageInfo(packageName, 0);
					String version = info.versionName;
					callbackContext.success(version);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				} 
			} else if ("hasNewVersion".equals(args.getString(0))) {
				String url = args.getString(1);
				// A blank argument falls back to the stored DefaultServerUrl.
				if (url == null || "".equals(url.trim()))
					url = getSharedPreference("DefaultServerUrl", "");
				// A path like "a/b/v.json" becomes base "a/b/" with that file as the version file.
				// Any other URL is treated as the base with "version.json" appended, so it should
				// end with "/".
				if (url.endsWith(".json")) {
					UpdateConfig.downLoadApkUrl = url.substring(0, url.lastIndexOf("/") + 1);
					UpdateConfig.versionFileUrl = url;
				} else {
					UpdateConfig.downLoadApkUrl = url;
					UpdateConfig.versionFileUrl = url + "version.json";
				}
		    	updateManager = new UpdateManager(cordova.getActivity());
				callbackContext.success(updateManager.hasNewVersion());
				
			} else if ("checkUpdate".equals(args.getString(0))) {
				String url = args.getString(1);
				if (url == null || "".equals(url.trim()))
					url = getSharedPreference("DefaultServerUrl", "");
				if (url.endsWith(".json")) {
					UpdateConfig.downLoadApkUrl = url.substring(0, url.lastIndexOf("/") + 1);
					UpdateConfig.versionFileUrl = url;
				} else {
					UpdateConfig.downLoadApkUrl = url;
					UpdateConfig.versionFileUrl = url + "version.json";
				}
		    	updateManager = new UpdateManager(cordova.getActivity());
		    	// The check runs on a new thread, and "ok" is returned before it finishes.
		    	new Thread() {
					@Override
					public void run() {
						updateManager.checkUpdateInfo();
					}
				}.start();
		    	callbackContext.success("ok");
			} else if ("ExitApplication".equals(args.getString(0))) {	 
	            //杀掉进程    
	            android.os.Process.killProcess(android.os.Process.myPid());  
			} else if ("checkLocationPermission".equals(args.getString(0))) {
				callbackContext.success(Utils.checkLocationPermission(cordova.getActivity().getApplicationContext()));
            } else if ("getIP".equals(args.getString(0))) {
                WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Wi-Fi is switched on if it is off, and connection info is read right away
                // without waiting.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                String ip = (ipAddress & 0xFF) + "." + (0xFF & ipAddress >> 8) + "." + (0xFF & ipAddress >> 16) + "." + (0xFF & ipAddress >> 24);
                callbackContext.success(ip);
            } else if ("getDarkLogOutTime".equals(args.getString(0))) {
            	// 获取退出时间
            	callbackContext.success(getSharedPreference("DefaultDarkLogOutTime", 0));
			} else if ("setDarkLogOutTime".equals(args.getString(0))) {
				// 设置退出时间
				try {
	            	// A non-numeric argument makes getInt throw, and the message is sent as the
	            	// error.
	            	setSharedPreference("DefaultDarkLogOutTime", args.getInt(1));
	            	callbackContext.success();
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
            } else if ("setCache".equals(args.getString(0))) {
            	// 设置缓存
            	String params = args.getString(1);
            	JSONObject jo = null;
        		try {
        			// Integer values are stored as ints and everything else as toString text.
        			// {"a":1,"b":1.5} stores int 1 and string "1.5". Empty strings are skipped by
        			// the setter.
        			jo = new JSONObject(params);
  				  Iterator<String> its = jo.keys();
  				  while(its.hasNext()){
	  						String key = its.next();
	  						Object value = jo.get(key);
	  						if (value instanceof Integer) {
	  							setSharedPreference(key, (Integer) value);
	  						} else
	  							setSharedPreference(key, value == null ? null : value.toString());
  				  }
  				  callbackContext.success("ok");
        		} catch (JSONException e) {
        			callbackContext.error("not json string");
        		}
            } else if ("getCache".equals(args.getString(0))) {
            	// 获取缓存
            	String key = args.getString(1);
            	if (key != null) {
					// Reads only filecontext, not the Cordova preferences, and turns any stored
					// type into text with String.valueOf.
					SharedPreferences settings = cordova.getActivity().getSharedPreferences("filecontext", Context.MODE_PRIVATE);
					if (settings.contains(key)) {
						callbackContext.success(String.valueOf(settings.getAll().get(key))); 
						// Returning here skips the "error key" reply sent for a null or absent
						// key.
						return true;
					}
        		} 
    			callbackContext.error("error key");
			} else
				callbackContext.success("get->" + args.getString(0));
				
			return true;
		}
		return false;
	}

	/**
	 * A value in filecontext wins, then the Cordova preference, then defValue.
	 */
	private String getSharedPreference(String key, String defValue) {
		SharedPreferences settingsFromPridenia = cordova.getActivity().getSharedPreferences("filecontext", Context.MODE_PRIVATE);
		return settingsFromPridenia.getString(key, preferences.getString(key, defValue));
	}
	private int getSharedPreference(String key, int defValue) {
		SharedPreferences settingsFromPridenia = cordova.getActivity().getSharedPreferences("filecontext", Context.MODE_PRIVATE);
		return settingsFromPridenia.getInt(key, preferences.getInteger(key, defValue));
	}
	private void setSharedPreference(String key, String value) {
		// Null or empty values are dropped, so a stored string can't be cleared through this
		// method.
		if (value == null || value.equals(""))
			return ;

		SharedPreferences settingsFromPridenia = cordova.getActivity().getSharedPreferences("filecontext", Context.MODE_PRIVATE);
		// commit writes synchronously, so a following read sees the new value.
		settingsFromPridenia.edit().putString(key, value).commit();
	}
	/**
	 * Used for DefaultDarkLogOutTime and for Integer values from setCache.
	 */
	private void setSharedPreference(String key, int value) {
		SharedPreferences settingsFromPridenia = cordova.getActivity().getSharedPreferences("filecontext", Context.MODE_PRIVATE);
		settingsFromPridenia.edit().putInt(key, value).commit();
	}
}
