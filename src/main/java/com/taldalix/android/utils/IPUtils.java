/*
 * Static network helpers with no shared state: one classifies the active connection, one switches
 * mobile data, and one fetches the device's public address over HTTP and reports it through a
 * callback. getIpAddress blocks until its request ends.
 */
package com.taldalix.android.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class IPUtils {
	public interface GetIPAddressCallback {
		void onGetIPSuccess(String ip);
		void onGetIPFailed();
	}

	// 1 for connected Wi-Fi, 2 for connected mobile data, 0 otherwise.
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A missing network or one that is not yet connected gives 0, and so does a connected
		// network of any other type.
		if(info != null && info.isConnected()) {
			if(info.getType() == ConnectivityManager.TYPE_WIFI) {
				return 1;
			}
			if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
				return 2;
			}
		}
		return 0;
	}

	// setDataEnabled is hidden on old releases, so it is called by reflection.
	public static void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any failure, such as the method being absent or the call being refused, reaches the
		// caller as an exception; errors raised inside the call come wrapped in
		// InvocationTargetException.
		telephonyManager.getClass().getMethod("setDataEnabled", boolean.class).invoke(telephonyManager, enabled);
	}

	// Blocks. The service (system property ipServiceUrl) answers with the caller's address.
	public static void getIpAddress(GetIPAddressCallback callback) {
		String ip = "";
		try {
			// Without the property the public ipify service is used; tests point it at a local
			// server.
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("ipServiceUrl", "https://api.ipify.org")).openConnection();
			try {
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
					ip = scanner.hasNext() ? scanner.next().trim() : "";
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exactly one callback fires: a non-200 status, an empty or whitespace-only body, or any
		// exception leaves ip empty and ends in onGetIPFailed.
		if(ip.length() > 0) {
			callback.onGetIPSuccess(ip);
		} else {
			callback.onGetIPFailed();
		}
	}
}
