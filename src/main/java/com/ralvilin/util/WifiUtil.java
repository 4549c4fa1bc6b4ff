package com.ralvilin.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiUtil {
    public static final String tag = "testtest";
    private WifiManager mWiFiManager;	// wifi
    private Activity activity;
    
    public static void LogInfo(String info){Log.e(WifiUtil.tag, info);}
    
    public WifiUtil(Activity activity) {
		this.activity = activity;
    	mWiFiManager = ( WifiManager ) this.activity.getSystemService( Context.WIFI_SERVICE );  
    }
    
    /**
     * True only when Wi-Fi is enabled and the connection info reports an address. A zero address
     * means no connection and gives false; a last octet of 128 or more makes the packed int
     * negative, which is still an address.
     */
    public boolean wifiConnect() {
    	boolean bRet = true;
    	if (!mWiFiManager.isWifiEnabled()) {
    		bRet = false;
    	}
        if( mWiFiManager.isWifiEnabled()) {  
    		WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();   		
    		if (wifiInfo.getIpAddress() == 0) {
    			bRet = false;
    		}
        }
    	return bRet;
    }
    
    /**
     * True if any network of any type reports CONNECTED. A missing manager or a null network list
     * gives false.
     */
    public static boolean isNetworkAvailable(final Activity activity) {
    	final ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connectivity != null) {
    		final NetworkInfo[] info = connectivity.getAllNetworkInfo();
    		if (info != null) {
    			for (int i = 0; i < info.length; i++) {
    				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }
    
}
