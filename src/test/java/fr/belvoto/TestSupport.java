package fr.belvoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.android.finsky.externalreferrer.PlayReferrerStandIn;

import fr.belvoto.apiserver.ApiServer;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.telenet.network.NetworkingHelper;
import fr.belvoto.usermanagement.model.TLMQUser;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared test setup: the phone's parts the app can't do itself, and the API stand-in. */
public class TestSupport {

    /** Starts the API stand-in where the app's api_url setting points (once per JVM). */
    public static void startApi() {
        ApiServer.start(RuntimeEnvironment.getApplication().getString(fr.belvoto.telenet.R.string.api_url));
    }

    /** Stores a session token, as the login outside this code would; null signs out. */
    public static void login(String token) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NetworkingHelper.AUTH_TOKEN_KEY, token).commit();
    }

    /** Starts the API stand-in, stores the token and makes its user the current one, as the splash does. */
    public static TLMQUser signIn(String token) {
        startApi();
        login(token);
        TLMQUser[] user = {null};
        TLMQUser.getUser(new ActivityCallback<TLMQUser>() {
            @Override
            public void onResponse(TLMQUser response) {
                user[0] = response;
            }

            @Override
            public void onError(Error error) {
                throw new AssertionError(String.valueOf(error));
            }
        });
        waitFor(() -> user[0] != null);
        DataStorage.getInstance().setCurrentUser(user[0]);
        return user[0];
    }

    /** Runs the main looper until the condition holds (answers come back from the network on it). */
    public static boolean waitFor(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 250 && !met; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        return met;
    }

    /** Registers a Play billing stand-in for Play's billing bind intent; returns it. */
    public static PlayBillingStandIn registerPlayBilling() {
        return registerPlayBilling(new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
    }

    public static PlayBillingStandIn registerPlayBilling(PlayBillingStandIn play) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayBillingStandIn.class.getName()), play);
        return play;
    }

    /** Installs the Play Store with its install-referrer service (a stand-in) answering this referrer. */
    public static void registerPlayReferrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300; // the oldest Play Store that InstallReferrerClient accepts
        ServiceInfo info = new ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        store.services = new ServiceInfo[]{info};
        shadowOf(app.getPackageManager()).installPackage(store);
        // A phone with the Play Store has Play services too: theirs here has no Google signature, so they stay
        // unavailable (SERVICE_INVALID) and Firebase goes on through its failure path, as without the store.
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
                .setComponent(service), service, new PlayReferrerStandIn(referrer));
    }
}
