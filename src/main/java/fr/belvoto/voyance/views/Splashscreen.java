/*
 * Decides where the user lands after launch. It clears Glide's image caches, cancels notification
 * 1 unless the "persistent" preference is "true", records any Firebase dynamic link and then
 * checks for an update when one is due. If no update is offered or the check fails, an EventBus
 * event loads chat resources and then fetches the user and consent: a stored auth token leads to
 * ResumeActivity, and no token or any fetch error leads to ConnectionActivity. If the check is not
 * yet due, the token alone picks the screen, and each route finishes this activity.
 */
package fr.belvoto.voyance.views;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import fr.belvoto.telechat.ResumeActivity;
import fr.belvoto.telechat.TeleChat;
import fr.belvoto.telechat.enums.PaymentType;
import fr.belvoto.telechat.events.OnSendUserToChat;
import fr.belvoto.telechat.firestore.messagesFirestoreModel.TLMQFirestoreClient;
import fr.belvoto.telechat.firestore.psychics.PsychicsManager;
import fr.belvoto.telechat.firestore.tools.PendingMessagesManager;
import fr.belvoto.telechat.model.response.ChatResources;
import fr.belvoto.telechat.model.response.ConsentResponse;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telenet.events.ConnectionErrorEvent;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Api;
import fr.belvoto.telenet.model.Update;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.network.NetworkingHelper;
import fr.belvoto.toolbox.DeepLink.DeepLinkManager;
import fr.belvoto.toolbox.DeviceInfo;
import fr.belvoto.usermanagement.UserManagement;
import fr.belvoto.usermanagement.model.TLMQUser;
import fr.belvoto.voyance.MyApplication;
import fr.belvoto.voyance.MySuperActivity;
import fr.belvoto.voyance.R;
import fr.belvoto.voyance.events.InvalidLoginErrorEvent;
import fr.belvoto.voyance.events.OnDismissUpdatePopupEvent;

import java.util.Calendar;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Splashscreen extends MySuperActivity {

    /**
     * Resolves to "Voyance-Splashscreen" here, since getClass() gives the runtime class, so a
     * subclass would log under its own name.
     */
    private final String LOG_TAG = "Voyance-" + getClass().getSimpleName();

    /**
     * Eventbus events
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectionErrorEvent(ConnectionErrorEvent errorEvent) {
        // Shown for any connection error delivered while this screen receives events; choosing
        // retry in the dialog restarts from the update check, not from the deep-link lookup.
        launchAlertDialogNoConnection();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvalidLoginErrorEvent(InvalidLoginErrorEvent errorEvent) {
        // Only logs; an invalid login does not change the route taken here.
        Log.e(LOG_TAG + "-InvalidLoginErrorEvent", "onInvalidLoginErrorEvent");
        /**
         * DO NOTHINGS
         */
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissUpdatePopupEvent(OnDismissUpdatePopupEvent dismissUpdatePopupEvent) {
        // Posted by checkUpdate when no update is offered or the check fails; chat resources are
        // stored before retrieveChat, which opens the chat screens that use them, and a failure to
        // load them does not stop the routing.
        TeleChat.getInstance().initResources(new ApiCallback<ChatResources>() {
            @Override
            public void onSuccess(Response response, ChatResources chatResources) {
                Log.i("DEBUG", "response="+chatResources.toString());
                DataStorage.getInstance().setChatResources(chatResources);
                retrieveChat();
            }

            @Override
            public void onFailed(fr.belvoto.telenet.model.Error error, ChatResources resources) {
                Log.i("DEBUG", "error="+error.toString());
                retrieveChat();
            }
        });
    }

    /**
     * An auth token that is null or empty counts as logged out. With a token, the user and then
     * the consent are fetched one after the other, and only when both succeed does the app reset
     * the chat state and open ResumeActivity; either failure goes through onSendUserToChat to the
     * connection screen.
     */
    private void retrieveChat() {
        if (NetworkingHelper.getInstance().getAuthToken() != null && !NetworkingHelper.getInstance().getAuthToken().isEmpty()) {
            TLMQUser.getUser(new ActivityCallback<TLMQUser>() {
                @Override
                public void onResponse(TLMQUser user) {
                    // The consent response is only logged; the call matters because routing waits
                    // for it to finish.
                    DataStorage.getInstance().getConsent(new ActivityCallback<ConsentResponse>() {
                        @Override
                        public void onResponse(ConsentResponse response) {
                            Log.i("DEBUG", "BEFORE LAUNCH CONV" + response.toString());
                            TeleChat.getInstance().setUserManagement(UserManagement.getInstance());
                            // The user must be stored first, because getPaymentMethodType reads it
                            // back from DataStorage.
                            DataStorage.getInstance().setCurrentUser(user);
                            getPaymentMethodType();
                            // Firestore listeners, cached conversations and pending messages are
                            // reset before ResumeActivity starts, so it cannot see state from an
                            // earlier session; the splash finishes, so back leaves the app.
                            TLMQFirestoreClient.getInstance().destroyConversations();
                            PendingMessagesManager.getInstance().removePendingListener();
                            PsychicsManager.getInstance().destroyPsychicListener();
                            TLMQFirestoreClient.getInstance().getConversations().clear();
                            TeleChat.setFirebaseCurrentUser(null);
                            PendingMessagesManager.getInstance().getPendingMessageArray().clear();
                            TLMQFirestoreClient.getInstance().setIsConnect(false);
                            TLMQFirestoreClient.getInstance().setInitializeConversation(true);
                            // Started without extra flags, unlike the connection screen, and the
                            // splash is finished right after.
                            startActivity(new Intent(Splashscreen.this, ResumeActivity.class));
                            finish();
                        }

                        @Override
                        public void onError(fr.belvoto.telenet.model.Error error) {
                            Log.i("DEBUGG", error.toString());
                            // Posting the event rather than calling launchConnectionView directly
                            // routes through onSendUserToChat, which EventBus runs on the main
                            // thread.
                            EventBus.getDefault().post(new OnSendUserToChat());
                        }
                    });
                }

                @Override
                public void onError(fr.belvoto.telenet.model.Error error) {
                    EventBus.getDefault().post(new OnSendUserToChat());

                }
            });
        } else {

            // Without a token the consent is still requested, but both outcomes open the
            // connection screen.
            DataStorage.getInstance().getConsent(new ActivityCallback<ConsentResponse>() {
                @Override
                public void onResponse(ConsentResponse response) {
                    launchConnectionView();
                }

                @Override
                public void onError(fr.belvoto.telenet.model.Error error) {
                    launchConnectionView();
                }
            });
        }

    }

    /**
     * Check payment methods type of the user
     */
    private void getPaymentMethodType() {
        Log.i("DEBUG", "paymentMethods ICI" + DataStorage.getInstance().getCurrentUser().getPaymentMethods());
        // Example: methods containing "in_app" give IN_APP, methods without it give SPG, and a
        // null user or null method list falls back to IN_APP.
        if (DataStorage.getInstance().getCurrentUser() != null &&
                DataStorage.getInstance().getCurrentUser().getPaymentMethods() != null) {
            Log.i("DEBUG", "paymentMethods SPG");
            DataStorage.getInstance().setPaymentType(
                    DataStorage.getInstance().getCurrentUser().getPaymentMethods().contains("in_app") ?
                            PaymentType.IN_APP : PaymentType.SPG
            );
        } else {
            Log.i("DEBUG", "paymentMethods INAPP");
            DataStorage.getInstance().setPaymentType(PaymentType.IN_APP);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendUserToChat(OnSendUserToChat toChat) {
        // Reached from both error branches of retrieveChat; the connection screen replaces the
        // splash.
        launchConnectionView();
    }

    /**
     * Activity lifecycle Methode.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw under the status bar; setStatusBarColor exists only from Lollipop,
        // hence the version check before making the bar transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        MyApplication.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_splashscreen);


        // Runs alongside the routing started in onStart; nothing in the routing waits for the
        // referrer result.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The install referrer is sent to the API once the store answers, then the connection ends.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any response code other than OK skips the report, but the connection is still
                // closed below.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        // getInstallReferrer may throw RemoteException, which is only printed, so
                        // no attribution is sent and no retry is made.
                        Api.attributions(referrerClient.getInstallReferrer(), new ActivityCallback<Api>() {
                            @Override
                            public void onResponse(Api response) {
                                Log.i("DEBUG", "attributions=" + response);
                            }

                            @Override
                            public void onError(fr.belvoto.telenet.model.Error error) {
                            }
                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both Glide caches are emptied every time this screen starts, so images are fetched again
        // afterwards.
        clearImageDiskCache();
        clearImageMemoryCache();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        NotificationManager nm;
        try {
            // The stored value defaults to "false". For example, "true" in any case keeps
            // notification 1, while "false", any other text, an empty string or a missing key
            // cancels it.
            if (sharedPref.getString("persistent", "false").length() > 0) {
                if (!(sharedPref.getString("persistent", "false").equalsIgnoreCase("true"))) {
                    nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(1);
                }
            } else {
                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(1);
            }

        } catch (Throwable e) {
            // Any throwable while reading the preference, such as a value stored under another
            // type, also cancels notification 1.
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(1);
        }
        // Starts the routing chain: deep link, then update check, then the chosen screen.
        checkDeepLink();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Private methodes
     */


    private void checkDeepLink() {
        // Both listeners are tied to this activity, and each one calls checkUpdateIfNeeded, so
        // routing continues whether or not a link is found.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Log.i("DEBUG", "InFirebaseDynamicLink");
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        if (deepLink != null) {
                            Log.i("DEBUG", "deepLink=" + deepLink);
                            Log.i("DEBUG", "QueryParams=" + deepLink.getQueryParameter("android_id"));
                            Log.i("DEBUG", "List=" + deepLink.getPathSegments());
                            // The link is kept in the DeepLinkManager singleton so screens opened
                            // later can read it; its query and path are only logged here.
                            DeepLinkManager.getInstance().setLastDeepLinkUri(deepLink);

                        }
                        checkUpdateIfNeeded();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Voyance", "getDynamicLink:onFailure", e);
                        checkUpdateIfNeeded();
                    }
                });
    }


    private void launchAlertDialogNoConnection() {
        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(getString(R.string.init_error_title))
                .setContentText(getString(R.string.error_connection))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.chat_reload_list))
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        try {
                            sDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                        // Cancel quits entirely: the activity is finished and then the process is
                        // ended with status 0.
                        System.exit(0);
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        try {
                            // A failure to dismiss is only printed so the chosen action still
                            // runs.
                            sDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Retry re-enters at the update check; with no connection the same dialog
                        // is shown again, as often as needed.
                        if (DeviceInfo.haveInternetConnection(Splashscreen.this)) {
                            checkUpdateIfNeeded();
                        } else {
                            launchAlertDialogNoConnection();
                        }
                    }
                })
                .show();
    }


    private void launchConnectionView() {
        final Intent intent = new Intent(this, ConnectionActivity.class);
        // NO_HISTORY keeps the connection screen out of the back stack once the user leaves it,
        // and finishing the splash keeps back from returning here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    private void checkUpdateIfNeeded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as 0, which always triggers a check.
        long nextCheckUpdate = preferences.getLong("next_check_update", 0);
        if (nextCheckUpdate == 0) {
            checkUpdate();
        } else {
            // Se base sur l'heure locale du device
            Calendar calendar = Calendar.getInstance();
            // Compared with the device's epoch milliseconds. For example, a stored time one hour
            // ahead skips the check until that hour has passed, and the user is then routed
            // straight away.
            if (calendar.getTimeInMillis() >= nextCheckUpdate) {
                checkUpdate();
            } else {
                // This shortcut skips initResources and the chat-state reset that retrieveChat
                // performs before opening ResumeActivity.
                if (NetworkingHelper.getInstance().getAuthToken() != null && !NetworkingHelper.getInstance().getAuthToken().isEmpty()) {
                    startActivity(new Intent(this, ResumeActivity.class));
                    finish();
                } else {
                    launchConnectionView();
                }
            }
        }
    }

    private void checkUpdate() {
        Update.getUpdate(new ActivityCallback<Update>() {
            @Override
            public void onResponse(Update response) {
                // When an update is offered, control passes to MyApplication.launchMAJ and no
                // dismiss event is posted here.
                if (response.isCanUpdate()) {
                    MyApplication application = (MyApplication) getApplication();
                    application.launchMAJ(Splashscreen.this, false, response);
                } else {
                    EventBus.getDefault().post(new OnDismissUpdatePopupEvent());
                }
            }

            @Override
            public void onError(fr.belvoto.telenet.model.Error error) {
                // A failed check does not stop the routing: it goes on as when no update is offered.
                EventBus.getDefault().post(new OnDismissUpdatePopupEvent());
            }
        });
    }

    /**
     * Supprimer le cache disque de Glide
     */
    public void clearImageDiskCache() {
        try {
            // Glide refuses to clear its disk cache on the main thread, so from the main looper
            // the work moves to a new thread; from any other thread it runs in place.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(Splashscreen.this).clearDiskCache();
                    }
                }).start();


            } else {
                Glide.get(this).clearDiskCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supprimer le cache memoire de Glide
     */
    public void clearImageMemoryCache() {
        try {
            // Glide requires clearMemory on the main thread; onStart calls this there.
            Glide.get(this).clearMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
