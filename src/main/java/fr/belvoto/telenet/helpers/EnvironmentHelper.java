package fr.belvoto.telenet.helpers;

import android.content.Context;

import fr.belvoto.telenet.R;

/**
 * Where the API is, read from the app's settings. Set up once by the application.
 */
public class EnvironmentHelper {

    private static EnvironmentHelper uniqueInstance = null;
    private final Context context;

    private EnvironmentHelper(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        uniqueInstance = new EnvironmentHelper(context.getApplicationContext());
    }

    public static EnvironmentHelper getInstance() {
        return uniqueInstance;
    }

    public Context getContext() {
        return context;
    }

    public String getApiUrl() {
        return context.getString(R.string.api_url);
    }
}
