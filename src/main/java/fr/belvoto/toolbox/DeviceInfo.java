/*
 * Reads the language of the device's first locale and the screen width in pixels once, into one
 * instance for the whole process. The connection check is separate and asks the system on every
 * call.
 */
package fr.belvoto.toolbox;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's language and screen width, and whether it is online.
 */
public class DeviceInfo {

    private static DeviceInfo uniqueInstance = null;

    public String appLocale;
    public int screenWidth;

    private DeviceInfo(Context context) {
        appLocale = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * An activity is preferred over the plain context when given. After the first call both
     * arguments are ignored, so a later rotation or language change is not reflected.
     */
    public static synchronized DeviceInfo getInstance(Context context, Activity activity) {
        if (uniqueInstance == null) {
            uniqueInstance = new DeviceInfo(activity != null ? activity : context);
        }
        return uniqueInstance;
    }

    public static boolean haveInternetConnection(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
