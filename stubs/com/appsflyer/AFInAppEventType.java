/*
 * Stand-in of the AppsFlyer SDK's in-app event names (com.appsflyer.AFInAppEventType).
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
