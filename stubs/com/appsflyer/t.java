/*
 * Stand-in of the AppsFlyer SDK's internal class com.appsflyer.t: only its callback interface d
 * (attribution data on success, an error text on failure), which the project's AppsFlyerLib$3 implements.
 */
package com.appsflyer;

import java.util.Map;

class t {

    interface d {
        void ˋ(Map<String, String> map);

        void ˊ(String s);
    }
}
