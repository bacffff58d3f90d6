/*
 * Stand-in of the Google Analytics SDK's entry point (com.google.android.gms.analytics.GoogleAnalytics):
 * hands out trackers and records every hit they send.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final List<Map<String, String>> hits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void reportActivityStop(Activity activity) {
        Log.i("DEBUG", "GoogleAnalytics activity stop " + activity.getClass().getSimpleName());
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }

    synchronized void record(Map<String, String> hit) {
        hits.add(hit);
        Log.i("DEBUG", "GoogleAnalytics hit " + hit);
    }
}
