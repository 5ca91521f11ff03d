package com.melvarex.mozzo.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The device's identifiers that the content store keys purchases on: 0 Android ID, 1 telephony id
 * (IMEI/MEID), 2 Wi-Fi MAC, 3 hidden serial (the ro.serialno system property), 4 serial
 * (Build.SERIAL). An identifier the device does not give is "".
 */
public class MozzoUID {

	public static String get(Context context, int which) {
		String id = null;
		try {
			switch (which) {
			case 0:
				id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				break;
			case 1:
				id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				break;
			case 2:
				id = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
				break;
			case 3:
				Class<?> properties = Class.forName("android.os.SystemProperties");
				id = (String) properties.getMethod("get", String.class).invoke(null, "ro.serialno");
				break;
			case 4:
				id = Build.SERIAL;
				break;
			}
		} catch (Exception e) {
			// not allowed or not there on this device
			Log.w("MOZZO", "Device identifier " + which + " unavailable: " + e);
		}
		return id == null ? "" : id;
	}
}
