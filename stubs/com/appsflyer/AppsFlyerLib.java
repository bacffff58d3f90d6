/*
 * Stand-in of the AppsFlyer SDK's entry point (com.appsflyer.AppsFlyerLib): logs in-app events and
 * keeps the attribution members the project's own AppsFlyerLib$3 calls. It declares no anonymous or
 * local class, so the name AppsFlyerLib$3 stays the project's.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    /** The app's conversion listener; attribution results are handed to it while it is set. */
    public static AppsFlyerConversionListener ˏॱ;

    private static AppsFlyerLib instance;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("DEBUG", "AppsFlyer trackEvent " + eventName + " " + eventValues);
    }

    /** Stores the value under the key in the SDK's own preferences. */
    static void access$47000(Context context, String key, String value) {
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    @SuppressWarnings("unchecked")
    static void access$52300(Map attributionData) {
        if (ˏॱ != null) ˏॱ.onAppOpenAttribution((Map<String, String>) attributionData);
    }
}
