/*
 * Implements a two-outcome callback. Success merges the returned map into the attribution map held
 * here, saves it as JSON and passes it on. Failure saves the unmerged map and reports the error,
 * but only if the static listener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d {
    
    private AppsFlyerLib appsFlyerLib;
    private Map<String, String> attributionData;
    private WeakReference<Context> contextRef;
    
    AppsFlyerLib$3(AppsFlyerLib appsFlyerLib, Map<String, String> attributionData, WeakReference<Context> contextRef) {
        super();
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = attributionData;
        this.contextRef = contextRef;
    }
    
    @Override
    public final void ˋ(Map<String, String> map) {
        String key;
        // Entries from the callback overwrite same-key entries already in attributionData.
        Iterator<String> iter = map.keySet().iterator();
        while(iter.hasNext()) {
            key = iter.next();
            this.attributionData.put(key, map.get(key));
        }
        this.sendDeepLinkAttribution(this.attributionData);
        AppsFlyerLib.access$52300(this.attributionData);
    }
    
    @Override
    public final void ˊ(String errorString) {
        // With no listener set, the failure is dropped and nothing is saved.
        if(AppsFlyerLib.ˏॱ != null) {
            this.sendDeepLinkAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(errorString);
        }
    }
    
    private void sendDeepLinkAttribution(Map<String, String> attributionData) {
        // The context is held weakly, so the save is skipped once it has been collected.
        if(this.contextRef.get() != null) {
            String deepLinkAttributeString = new JSONObject(attributionData).toString();
            AppsFlyerLib.access$47000(this.contextRef.get(), "deeplinkAttribution", deepLinkAttributeString);
        }
    }
}
