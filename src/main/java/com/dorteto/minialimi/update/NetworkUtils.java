/*
 * Reports whether Wi-Fi or mobile data is connected, using ConnectivityManager's per-type
 * NetworkInfo, and getNetworkType folds the two checks into one code.
 */
package com.dorteto.minialimi.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * These are the codes getNetworkType returns.
	 */
	public static final int NETWORK_TYPE_INVALID = -1;
	public static final int NETWORK_TYPE_MOBILE = 0;
	public static final int NETWORK_TYPE_WIFI = 1;
	
	/**
	 * Wi-Fi is checked first and wins when both networks are up; -1 means neither is connected.
	 */
	public static int getNetworkType(Context context) {
		int result = NETWORK_TYPE_INVALID; 
		
		if(true == isWifiConnected(context)) {
			result = NETWORK_TYPE_WIFI;
		} else if(true == isMobileConnected(context)) {
			result = NETWORK_TYPE_MOBILE;
		}
		
		return result;
	}
	
	/**
	 * A network counts only when it is both available and connected. A missing
	 * ConnectivityManager, or any exception such as a null NetworkInfo on a device without that
	 * network type, gives false.
	 */
	public static boolean isWifiConnected(Context context) {
		boolean isWifiAvail = false;
		NetworkInfo ni = null;
		
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(null == cm) {
			return false;
		}
		try {
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiAvail = ni.isAvailable();
			isWifiAvail &= ni.isConnected();
		} catch(Exception e) {
			return false;
		}
		
		return isWifiAvail;
	}
	
	/**
	 * Applies the same available-and-connected test to the mobile network type.
	 */
	public static boolean isMobileConnected(Context context) {
		boolean isMobileAvail = false;
		NetworkInfo ni = null;
		
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(null == cm) {
			return false;
		}
		try {
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			isMobileAvail = ni.isAvailable();
			isMobileAvail &= ni.isConnected();
		} catch(Exception e) {
			return false;
		}
		
		return isMobileAvail;
	}
}
