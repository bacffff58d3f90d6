/*
 * Sets up the app's shared services when the process starts, and offers screens two helpers: one
 * sets or clears window flags, the other shows the update popup. onCreate starts
 * EnvironmentHelper, then TeleChat, then Firebase with options from string resources. The popup's
 * "later" button writes the next check time to the default preferences and posts
 * OnDismissUpdatePopupEvent.
 */
package fr.belvoto.voyance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import fr.belvoto.telechat.TeleChat;
import fr.belvoto.telenet.helpers.EnvironmentHelper;
import fr.belvoto.telenet.model.Update;
import fr.belvoto.voyance.events.OnDismissUpdatePopupEvent;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends Application {

    /**
     * How long "later" puts off the next update check.
     */
    private static final long NEXT_CHECK_UPDATE_DELAY = 24 * 60 * 60 * 1000L;

    @Override
    public void onCreate() {
        super.onCreate();
        EnvironmentHelper.init(this);
        TeleChat.getInstance().init(this);
        // Firebase refuses to initialise the default app twice, so it is built only when no app
        // exists yet in this process.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.firebase_application_id))
                    .setApiKey(getString(R.string.firebase_api_key))
                    .setProjectId(getString(R.string.firebase_project_id))
                    .build());
        }
    }

    /**
     * Sets bits with OR or clears them with AND-NOT, leaving other flags alone. For example, flags
     * 0x5 with bits 0x4 and on false gives 0x1. The change takes effect only once written back
     * with setAttributes.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        WindowManager.LayoutParams winParams = activity.getWindow().getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        activity.getWindow().setAttributes(winParams);
    }

    /**
     * The update popup: "update" opens the app's store page; "later", unless the update is forced, puts the next
     * check off and lets the splash go on.
     */
    public void launchMAJ(final Activity activity, boolean forceUpdate, Update update) {
        // The dialog can't be dismissed by back or an outside touch, so a button must be pressed.
        // An empty message or url falls back to the default text or to the app's own store page.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(TextUtils.isEmpty(update.getMessage()) ? getString(R.string.update_message) : update.getMessage())
                .setCancelable(false)
                .setPositiveButton(R.string.update, (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(TextUtils.isEmpty(update.getUrl()) ? "market://details?id=" + getPackageName() : update.getUrl()))));
        // A forced update gets no "later" button, so nothing here tells the splash to go on.
        if (!forceUpdate) {
            builder.setNegativeButton(R.string.later, (dialog, which) -> {
                // The next check is put off by 86,400,000 ms, which is one day from now.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putLong("next_check_update", Calendar.getInstance().getTimeInMillis() + NEXT_CHECK_UPDATE_DELAY).apply();
                EventBus.getDefault().post(new OnDismissUpdatePopupEvent());
            });
        }
        builder.show();
    }
}
