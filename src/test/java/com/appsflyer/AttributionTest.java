/*
 * Checks how the AppsFlyerLib$3 callback, built with data where campaign is "old" and media is
 * "mail", handles a success and a failure. It checks what gets written to the "appsflyer-data"
 * preferences under deeplinkAttribution and what the listener hears.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new ArrayList<>();

    private AppsFlyerLib$3 callback(AppsFlyerConversionListener listener) {
        // The static field is set in each test and reset in clearListener, so one test's listener
        // can't leak into the next.
        AppsFlyerLib.ˏॱ = listener;
        Map<String, String> data = new HashMap<>();
        data.put("campaign", "old");
        data.put("media", "mail");
        return new AppsFlyerLib$3(AppsFlyerLib.getInstance(), data, new WeakReference<>(app));
    }

    private String stored() {
        return app.getSharedPreferences("appsflyer-data", 0).getString("deeplinkAttribution", null);
    }

    private final AppsFlyerConversionListener listener = new AppsFlyerConversionListener() {
        public void onAppOpenAttribution(Map<String, String> data) { heard.add(new HashMap<>(data)); }
        public void onAttributionFailure(String error) { heard.add(error); }
    };

    @Test
    public void successMergesStoresAndHandsOn() throws Exception {
        Map<String, String> incoming = new HashMap<>();
        incoming.put("campaign", "new");
        // The saved JSON takes campaign "new" from the incoming map but keeps media "mail" from
        // the callback's data. The listener hears campaign "new" too.
        callback(listener).ˋ(incoming);
        JSONObject saved = new JSONObject(stored());
        assertEquals("new", saved.getString("campaign"));
        assertEquals("mail", saved.getString("media"));
        assertEquals("new", ((Map<?, ?>) heard.get(0)).get("campaign"));
    }

    @Test
    public void failureReportsOnlyWhileListenerSet() throws Exception {
        // With no listener nothing is saved. With one, the callback's own data (campaign "old") is
        // saved and the error text is passed on.
        callback(null).ˊ("timeout");
        assertNull(stored());
        callback(listener).ˊ("timeout");
        assertEquals("old", new JSONObject(stored()).getString("campaign"));
        assertEquals("timeout", heard.get(0));
    }

    @After
    public void clearListener() {
        AppsFlyerLib.ˏॱ = null;
    }
}
