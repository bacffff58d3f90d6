/*
 * Wraps the Play in-app billing service (API version 3, item type inapp) for one context.
 * startSetup binds the service and checks support; after that, launchPurchaseFlow,
 * handleActivityResult, queryInventoryAsync and consumeAsync can run, each throwing
 * IllegalStateException if the helper is disposed or not set up. flagStartAsync and flagEndAsync
 * guard one busy flag, so only one purchase, inventory query or consume runs at a time. A purchase
 * keeps the flag until handleActivityResult sees its request code. Purchase data from Play is kept
 * only when Security.verifyPurchase accepts its signature, and background work reports back
 * through a main-thread Handler.
 */
package fr.belvoto.telechat.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (API 3, "inapp" items) over the Play billing service. Only one
 * asynchronous operation runs at a time; the purchase flow stays in progress until
 * handleActivityResult receives its result.
 */
public class IabHelper {

    /**
     * Play response codes used here; any other Play code is passed through unchanged inside
     * IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes made by the helper itself, negative so they stand apart from Play's codes used here.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;

    /**
     * Set true only after a successful support check in startSetup; dispose clears it.
     */
    public boolean mSetupDone = false;
    /**
     * Once true, operations that call checkNotDisposed throw, and finished background work is no
     * longer delivered.
     */
    boolean mDisposed = false;
    /**
     * Busy flag shared by the calling thread and the worker threads; it is read and written only
     * inside the synchronized flag methods.
     */
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in the message when a second operation is refused.
     */
    String mAsyncOperation = "";

    Context mContext;
    /**
     * Base64 X.509 public key handed to Security.verifyPurchase for every purchase read from Play.
     */
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Posts listener calls from the worker threads back onto the main thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code of the purchase in flight, -1 when there is none; handleActivityResult ignores
     * results with any other code.
     */
    int mRequestCode = -1;
    /**
     * Listener of the purchase in flight, called from handleActivityResult.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, which outlives any one activity that created the
        // helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Binds to Google Play's billing service; the listener gets success once the service says
     * in-app billing (API 3) is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup runs once per helper; a second call throws instead of binding again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared when the binding is lost; the system may later call onServiceConnected
                // again, which reruns the support check and calls the listener again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks whether this package may use API 3 for inapp items; any non-zero answer
                    // ends setup with that code and leaves mSetupDone false.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Only this path marks the helper ready.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The explicit package is required because implicit intents cannot bind services on recent
        // Android.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no matching service exists, for example on a device
        // without the Play Store; the listener then hears "unavailable" before startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds and drops every reference. The helper cannot be reused, since mDisposed makes later
     * calls throw.
     */
    public void dispose() {
        mSetupDone = false;
        // mServiceConn is null when binding failed, so unbindService is skipped then.
        if (mServiceConn != null && mContext != null) mContext.unbindService(mServiceConn);
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts Play's buy intent for the SKU; extras.toString() (or "" without extras) is the
     * developer payload that comes back in the purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, JSONObject extras) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Throws if another operation holds the busy flag; every exit below that does not reach
        // Play's purchase screen releases the flag again.
        flagStartAsync("launchPurchaseFlow");
        String payload = extras == null ? "" : extras.toString();
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            // A missing RESPONSE_CODE counts as OK through getResponseCode.
            int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code and listener are saved before the screen starts so handleActivityResult
            // can match the result; the busy flag stays set until then.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Play's screen answers through the activity's onActivityResult, which has to pass the
            // result on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false when the result is not the one of the running purchase flow; otherwise hands
     * the verified purchase, or the failure, to the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This check comes before the disposed and setup checks, so results of unrelated requests
        // return false without throwing.
        if (requestCode != mRequestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Frees the busy flag and forgets the request code before the listener runs, so the
        // listener may start another operation.
        flagEndAsync();
        mRequestCode = -1;

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // The response code travels in the extras; no extras means OK.
            int responseCode = getResponseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // RESULT_OK with code 0 checks the purchase. Otherwise a non-zero Play code takes
            // precedence, then RESULT_CANCELED means the user backed out, and anything else is
            // unknown.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        // Parsed before verification so the SKU can go into the failure message; a
                        // purchase that fails verification is not passed on.
                        purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                        if (Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        } else {
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                            purchase = null;
                        }
                    } catch (JSONException e) {
                        // purchase stays null here because the constructor threw before the
                        // assignment.
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchashing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        // Failures reach the listener too, with a null purchase.
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Same as the three-argument form with no extra SKUs, so details come back only for SKUs
     * already owned.
     */
    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * On a background thread: the owned purchases whose signature verifies, then (when asked) the
     * SKU details of the owned and the given SKUs. The listener runs on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // The flag is set on the calling thread, so a clash throws there rather than on the
        // worker.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Owned purchases come first; SKU details are requested only when that step
                    // succeeded and the caller asked for them.
                    int response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                        response = querySkuDetails(inv, moreSkus);
                    result = response == BILLING_RESPONSE_RESULT_OK ? new IabResult(response, "Inventory refresh successful.")
                            : new IabResult(response, "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Released on the worker before posting, so the flag is already free when the
                // listener runs.
                flagEndAsync();
                final IabResult finalResult = result;
                // A failed query hands the listener a null inventory, even if some purchases were
                // already read.
                final Inventory finalInv = result.isSuccess() ? inv : null;
                if (!mDisposed && listener != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Consumes the purchase on a background thread; the listener runs on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Purchase fills a missing token with "", so this local check catches both cases
                // without calling Play.
                String token = purchase.getToken();
                try {
                    if (token == null || token.equals("")) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        // Consuming lets the same inapp SKU be bought again.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = response == BILLING_RESPONSE_RESULT_OK ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                                : new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                flagEndAsync();
                final IabResult finalResult = result;
                if (!mDisposed && listener != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Pages through owned purchases and adds each one whose signature verifies; unverified ones
     * are skipped without error. Returns the first non-OK Play code, IABHELPER_BAD_RESPONSE when
     * either list is missing, or OK.
     */
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems.get("RESPONSE_CODE"));
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            // The two lists are read pairwise by index, so signature i belongs to purchase data i.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                if (Security.verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i)))
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
            }
            // When page one returns token t1, the loop asks again with t1; a null or empty token
            // ends the loop.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Requests details for the owned SKUs plus moreSkus, without duplicates, and adds each result
     * to the inventory; JSON errors propagate to queryInventoryAsync.
     */
    int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With nothing to ask, the remote call is skipped and OK is returned with no details.
        if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        // With no details list, Play's code is returned if it is an error; otherwise the bundle is
        // malformed and IABHELPER_BAD_RESPONSE is returned.
        if (responseList == null) {
            int response = getResponseCode(skuDetails.get("RESPONSE_CODE"));
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : responseList) {
            inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Play answers the response code as an Integer or a Long; absent means OK. */
    int getResponseCode(Object o) {
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A Long answer is cast to int; 7L becomes 7.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        // Any other type is treated as an unknown response.
        return IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
    }

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * synchronized so that two threads cannot both pass the check and set the flag.
     */
    synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Public, unlike flagStartAsync; inside the helper, handleActivityResult and the workers call
     * it when they end.
     */
    public synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
