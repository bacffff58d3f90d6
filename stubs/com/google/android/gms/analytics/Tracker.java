/*
 * Stand-in of the Google Analytics SDK's tracker (com.google.android.gms.analytics.Tracker): each hit
 * sent, tagged with the tracking id, is recorded by GoogleAnalytics.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        analytics.record(hit);
    }
}
