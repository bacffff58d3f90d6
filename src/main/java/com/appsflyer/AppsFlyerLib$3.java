package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d {
    
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    private WeakReference contextRef;
    
    AppsFlyerLib$3(AppsFlyerLib arg1, Map arg2, WeakReference arg3) {
        super();
        this.appsFlyerLib = arg1;
        this.attributionData = arg2;
        this.contextRef = arg3;
    }
    
    @Override
    public final void ˋ(Map<String, String> map) {
        String key;
        // Incoming entries are merged into the held attribution map, so an existing key takes the
        // new value.
        Iterator iter = map.keySet().iterator();
        while(iter.hasNext()) {
            key = (String)iter.next();
            this.attributionData.put(key, map.get(key));
        }
        this.sendDeepLinkAttribution(this.attributionData);
        AppsFlyerLib.access$52300(this.attributionData);
    }
    
    @Override
    public final void ˊ(String errorString) {
        // On failure, the unmerged data is stored only when this field is non-null; otherwise
        // nothing happens.
        if(AppsFlyerLib.ˏॱ != null) {
            this.sendDeepLinkAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(errorString);
        }
    }
    
    private void sendDeepLinkAttribution(Map attributionData) {
        // The context may already be collected, and then nothing is stored.
        if(this.contextRef.get() != null) {
            String deepLinkAttributeString = new JSONObject(attributionData).toString();
            AppsFlyerLib.access$47000(((Context)this.contextRef.get()), "deeplinkAttribution", deepLinkAttributeString);
        }
    }
}
