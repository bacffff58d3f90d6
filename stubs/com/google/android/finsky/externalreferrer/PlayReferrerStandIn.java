/*
 * Stand-in of the Play Store's install-referrer service (the service that InstallReferrerClient binds to):
 * it answers the referrer it was given, clicked and installed at the time it was made, under the keys
 * that ReferrerDetails reads.
 */
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;
import android.util.Log;

public class PlayReferrerStandIn extends IGetInstallReferrerService.Stub {

    private final String referrer;
    private final long installSeconds = System.currentTimeMillis() / 1000;

    public PlayReferrerStandIn(String referrer) {
        this.referrer = referrer;
    }

    @Override
    public Bundle c(Bundle request) {
        Log.i("DEBUG", "PlayReferrerStandIn: referrer asked by " + request.getString("package_name"));
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", installSeconds);
        answer.putLong("install_begin_timestamp_seconds", installSeconds);
        return answer;
    }
}
