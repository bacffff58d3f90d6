/*
 * Tests where Splashscreen sends the user, against the API that TestSupport.startApi starts before
 * each test. Each test sets the stored token, preferences, API answers or launch extras, then
 * builds a splash and polls Robolectric's queue of started activities until a next screen shows
 * up. Every splash built is kept in a shared list so the @After method can stop it before the next
 * test runs.
 */
package fr.belvoto.voyance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import fr.belvoto.TestSupport;
import fr.belvoto.apiserver.ApiServer;
import fr.belvoto.telechat.ResumeActivity;
import fr.belvoto.telechat.enums.PaymentType;
import fr.belvoto.telechat.firestore.tools.PendingMessagesManager;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telechat.views.StoreActivity;
import fr.belvoto.telenet.events.ConnectionErrorEvent;
import fr.belvoto.telenet.helpers.EnvironmentHelper;
import fr.belvoto.voyance.views.ConnectionActivity;
import fr.belvoto.voyance.views.Splashscreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The splash's routes, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

    /**
     * The application context, used here for default shared preferences, resources and the
     * notification manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every splash built by startSplash, in build order; splashes.get(0) is the test's first one.
     */
    private final List<ActivityController<Splashscreen>> splashes = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before every test, so each test has the API running before its splash makes any
        // call.
        TestSupport.startApi();
    }

    /** A started splash stays subscribed to the EventBus until it stops, so no later test's events reach it. */
    @After
    public void stopSplashes() {
        // Pause comes before stop, matching the order of the activity lifecycle.
        splashes.forEach(splash -> splash.pause().stop());
    }

    private void startSplash(Intent launch) {
        // setup() creates, starts and resumes the activity, so the splash's routing work begins
        // during this call.
        splashes.add(Robolectric.buildActivity(Splashscreen.class, launch).setup());
    }

    /**
     * getNextStartedActivity takes an intent off the queue, so each call sees a screen only once.
     * If waitFor gives up, null is returned and assertScreen fails with "no screen opened".
     */
    private Intent nextScreen(Intent launch) {
        startSplash(launch);
        Intent[] next = {null};
        TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The intent holds only a component, so class names are compared rather than classes.
     */
    private static void assertScreen(Class<?> screen, Intent intent) {
        assertNotNull("no screen opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void withoutTokenGoesToConnection() {
        TestSupport.login(null);
        assertScreen(ConnectionActivity.class, nextScreen(null));
        // An empty stored token is no session either: it is not sent, so the consent call succeeds.
        TestSupport.login("");
        assertScreen(ConnectionActivity.class, nextScreen(null));
    }

    @Test
    public void withTokenResetsChatAndGoesToResume() {
        TestSupport.login("token-inapp");
        // Adds pending message 3 so the last assertion can show that the splash emptied the list.
        PendingMessagesManager.getInstance().getPendingMessageArray().add(3);
        assertScreen(ResumeActivity.class, nextScreen(null));
        // The test expects the user the API gives for "token-inapp" to be U1, with in-app payment.
        assertEquals("U1", DataStorage.getInstance().getCurrentUser().getId());
        assertEquals(PaymentType.IN_APP, DataStorage.getInstance().getPaymentType());
        assertTrue(PendingMessagesManager.getInstance().getPendingMessageArray().isEmpty());
        // Back from ResumeActivity leaves the app: the splash is not there to route again.
        assertTrue(splashes.get(0).get().isFinishing());
    }

    @Test
    public void refusedUserGoesToConnection() {
        TestSupport.login("unknown-token");
        assertScreen(ConnectionActivity.class, nextScreen(null));
    }

    @Test
    public void updateCheckPutOffRoutesAtOnce() {
        // No update, user or consent call: an unknown token still goes straight to ResumeActivity.
        TestSupport.login("unknown-token");
        // Puts next_check_update one minute (60000 ms) ahead, so the update check is put off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("next_check_update", System.currentTimeMillis() + 60000).commit();
        assertScreen(ResumeActivity.class, nextScreen(null));
        assertTrue(splashes.get(0).get().isFinishing());
    }

    @Test
    public void unreachableApiStillRoutes() {
        // The update check, the chat resources and the consent all fail: each failure goes on routing.
        TestSupport.login(null);
        Resources resources = app.getResources();
        // A copy of the app's resources that gives localhost port 9 for api_url, a port where
        // normally nothing listens, so every API call fails to connect.
        Resources unreachable = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == fr.belvoto.telenet.R.string.api_url ? "http://localhost:9/" : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so EnvironmentHelper cannot reach the
        // real resources through the application context.
        EnvironmentHelper.init(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return unreachable;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        assertScreen(ConnectionActivity.class, nextScreen(null));
    }

    @Test
    public void updateOfferedThenLater() {
        TestSupport.login(null);
        // The test expects 9.0 to be newer than the app's version, so the splash offers an update
        // dialog instead of routing.
        ApiServer.setLatestVersion("9.0");
        try {
            startSplash(null);
            assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        } finally {
            // Restored in finally so that later tests get 1.0 back even when the wait fails.
            ApiServer.setLatestVersion("1.0");
        }
        // While the dialog is showing, no screen has been opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The negative button puts the update off. Routing then goes on, and next_check_update
        // ends up in the future.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent[] next = {null};
        TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertScreen(ConnectionActivity.class, next[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("next_check_update", 0) > System.currentTimeMillis());
    }

    @Test
    public void connectionErrorRetriesTheUpdateCheck() {
        TestSupport.login(null);
        assertScreen(ConnectionActivity.class, nextScreen(null));
        // The first splash is still subscribed until @After, so this event reaches it. The
        // dialog's confirm button runs the update check again, and that routes once more.
        EventBus.getDefault().post(new ConnectionErrorEvent());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Intent[] next = {null};
        TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertScreen(ConnectionActivity.class, next[0]);
    }

    @Test
    public void persistentPreferenceKeepsNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(app, "default").build();
        // Notification 1 stands for the app's notification. The stored "persistent" value decides
        // whether a splash removes it.
        nm.notify(1, notification);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("persistent", "TRUE").commit();
        startSplash(null);
        assertNotNull(shadowOf(nm).getNotification(1));
        // An empty "persistent" value lets the second splash cancel the notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("persistent", "").commit();
        startSplash(null);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void dynamicLinkOpensFromResume() {
        TestSupport.login("token-spg");
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // Puts the dynamic link data under the extra key that Firebase reads. The deep link asks
        // for the store with offers=P1.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://voyance.page.link/a",
                "https://voyance.page.link/store?offers=P1", 0, 0L, null, null), launch, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        Intent resume = nextScreen(launch);
        assertScreen(ResumeActivity.class, resume);
        // ResumeActivity is built from the splash's intent. It opens StoreActivity at once, and
        // the link's offers value is passed on as an extra.
        ResumeActivity resumed = Robolectric.buildActivity(ResumeActivity.class, resume).setup().get();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertScreen(StoreActivity.class, store);
        assertEquals("P1", store.getStringExtra("offers"));
        resumed.findViewById(R.id.toolbar_credits).performClick();
        assertScreen(StoreActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void installReferrerIsSentToTheApi() throws Exception {
        TestSupport.login(null);
        TestSupport.registerPlayReferrer("utm_source=mail&utm_campaign=winter");
        assertScreen(ConnectionActivity.class, nextScreen(null));
        // attributions is a private static list on ApiServer, so reflection is used to read what
        // the splash sent.
        Field field = ApiServer.class.getDeclaredField("attributions");
        field.setAccessible(true);
        List<Map<String, String>> attributions = (List<Map<String, String>>) field.get(null);
        // The referrer is sent in the background, so the test polls. The matching entry must carry
        // the exact referrer and an install time above zero.
        assertTrue(TestSupport.waitFor(() -> attributions.stream().anyMatch(a -> a.get("referrer").equals("utm_source=mail&utm_campaign=winter")
                && Long.parseLong(a.get("installTime")) > 0)));
    }
}
