/*
 * Stand-in of the AppsFlyer SDK's conversion listener interface (com.appsflyer.AppsFlyerConversionListener):
 * the attribution callbacks the app receives.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
