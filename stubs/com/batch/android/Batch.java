/*
 * Stand-in of the Batch SDK (com.batch.android.Batch): user events are logged.
 */
package com.batch.android;

import android.util.Log;

public class Batch {

    public static class User {

        public static void trackEvent(String event, String label) {
            Log.i("DEBUG", "Batch event " + event + " label=" + label);
        }
    }
}
