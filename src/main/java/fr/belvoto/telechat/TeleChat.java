/*
 * Process-wide singleton that the application sets up with init, which registers it for activity
 * lifecycle callbacks so it tracks the resumed activity. launchPaymentPopup uses that activity to
 * show dialogs. It also holds the Application for code that needs resources, such as Security
 * reading the billing key. It calls the chat/resources endpoint, stores the current Firestore user
 * in DataStorage, and refreshes a credit label after fetching the user again.
 */
package fr.belvoto.telechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import fr.belvoto.telechat.firestore.tools.PendingMessagesManager;
import fr.belvoto.telechat.firestore.users.TCTUser;
import fr.belvoto.telechat.model.response.ChatResources;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.network.NetworkingHelper;
import fr.belvoto.usermanagement.UserManagement;
import fr.belvoto.usermanagement.model.TLMQUser;

/**
 * The chat and store module: set up once by the application, it knows the screen in front.
 */
public class TeleChat implements Application.ActivityLifecycleCallbacks {

    /**
     * Created lazily by getInstance; the method is synchronized so concurrent first calls share
     * one instance.
     */
    private static TeleChat uniqueInstance = null;

    private Application application;
    /**
     * The activity between onActivityResumed and onActivityPaused, null otherwise; dialogs attach
     * to it.
     */
    private Activity currentActivity;
    private UserManagement userManagement;

    public static synchronized TeleChat getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new TeleChat();
        }
        return uniqueInstance;
    }

    /**
     * Must run before getApplication returns anything; Security reads the billing key through it.
     */
    public void init(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public Application getApplication() {
        return application;
    }

    public void setUserManagement(UserManagement userManagement) {
        this.userManagement = userManagement;
    }

    public static void setFirebaseCurrentUser(TCTUser user) {
        DataStorage.getInstance().setCurrentFirestoreUser(user);
    }

    /**
     * Calls the chat/resources endpoint with the common parameters and parses the answer as
     * ChatResources through the Gson type token; the result goes to the callback.
     */
    public void initResources(ApiCallback<ChatResources> callback) {
        NetworkingHelper.getInstance().call(false, "chat/resources", NetworkingHelper.getInstance().getCommonParameters(true),
                new TypeToken<ChatResources>() { }, callback);
    }

    /**
     * A dialog with the title and the message over the screen in front.
     */
    public void launchPaymentPopup(String message, int titleRes) {
        // With no resumed activity, or one that is closing, there is nowhere to attach the dialog,
        // so the popup is dropped without notice.
        if (currentActivity == null || currentActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(currentActivity)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Fetches the user again and shows its credits, less those its pending messages hold.
     */
    public static void refreshNumberOfCredit(final TextView textView, final Context context) {
        // TLMQUser.getUser answers through this callback; the stored user and the label change
        // only on success.
        TLMQUser.getUser(new ActivityCallback<TLMQUser>() {
            @Override
            public void onResponse(TLMQUser user) {
                // The fresh user is stored before the label is rewritten; the label text itself
                // comes from PendingMessagesManager.
                UserManagement.getInstance().setCurrentUser(user);
                // A null view still refreshes the stored user.
                if (textView != null) {
                    textView.setText(context.getString(R.string.credits, PendingMessagesManager.getInstance().getCreditBalanceWithPendingMessage()));
                }
            }

            // Errors are ignored, so the label keeps its previous value.
            @Override
            public void onError(Error error) {
            }
        });
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the one recorded, so a late pause of another
        // activity leaves the current one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
