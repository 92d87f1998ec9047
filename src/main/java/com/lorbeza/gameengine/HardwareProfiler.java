/*
 * Reads device facts for the given context: the secure Android ID, model name, OS release string,
 * SDK level, and whether Wi-Fi or mobile data is connected. Each getter queries the platform on
 * every call, and nothing but the context is stored.
 */
package com.lorbeza.gameengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class HardwareProfiler {

    private static final int NETWORK_ID_MOBILE = ConnectivityManager.TYPE_MOBILE;
    private static final int NETWORK_ID_WIFI   = ConnectivityManager.TYPE_WIFI;

    private final Context m_context;

    public HardwareProfiler(Context context) {
        Application.trace("Initializing HardwareProfiler");
        // A null context is rejected after the trace, so the getters never check it.
        if(context == null) {
            throw new NullPointerException();
        }
        m_context = context;
    }

    public final String getDeviceId() {
        return Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public final String getDeviceModel() {
        return Build.MODEL;
    }

    public final String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null) {
            // Wi-Fi is tested before mobile, so a device connected to both reports "WIFI". With no
            // connected type or no connectivity service, the result is "NONE".
            if(cm.getNetworkInfo(NETWORK_ID_WIFI) != null && cm.getNetworkInfo(NETWORK_ID_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                return "WIFI";
            }
            else if(cm.getNetworkInfo(NETWORK_ID_MOBILE) != null && cm.getNetworkInfo(NETWORK_ID_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
                return "MOBILE";
            }
        }
        return "NONE";
    }

    public final String getVersionTag() {
        return Build.VERSION.RELEASE;
    }

    public final int getVersionCode() {
        return Build.VERSION.SDK_INT;
    }
}
