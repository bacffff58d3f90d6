/*
 * Runs a full in-app purchase of one SKU and reports it to the server. The constructor stores the
 * helper, activity, context, SKU, server id, consumable flag and completion handler in static
 * fields, so every instance and the static consume listener share the values of the most recent
 * construction. launchPayment sets up IabHelper when needed and queries details for the SKU.
 * inventoryGotListener then launches the store purchase flow with a JSON developer payload
 * carrying price, currency, server id and consumable flag. purchaseFinishedListener hands a
 * successful purchase to sendToServerChatProduct, which reads that payload back, posts it with
 * createPurchase, consumes as the reply requires, reports analytics and signals the handler.
 */
package fr.belvoto.telechat.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.TeleChat;
import fr.belvoto.telechat.manager.PurchaseManager;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.tlmqbatch.StoreBatch;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowPayment {

	/**
	 * Static state written by the constructor; a second FlowPayment overwrites it for any flow
	 * still running from the first.
	 */
	static private String SKU;
	static private String MBE_ID;
	static private boolean CONSUMABLE;

	static private Activity activity;
	static private Context context;

	static private IabHelper mHelper;
	static private Handler mCompletedHandler;

	private static String LOG_INAPP = "PAYMENT VOY";

	/**
	 * Request code passed to launchPurchaseFlow for the store activity result.
	 */
	public static final int RC_REQUEST = 10001;

	public FlowPayment(IabHelper pMHelper, Activity pActivity, Context pContext, String pSKU, String pMBE_ID, boolean pConsumable, Handler pCompletedHandler) {
		mHelper = pMHelper;
		activity = pActivity;
		context = pContext;
		mCompletedHandler = pCompletedHandler;

		SKU = pSKU;
		MBE_ID = pMBE_ID;
		CONSUMABLE = pConsumable;
	}

	/**
	 * Runs after purchaseFlow's inventory query. It builds the developer payload from the SKU
	 * details, then starts the purchase flow with it; sendToServerChatProduct later parses the
	 * same keys with optLong, optString and optBoolean.
	 */
	protected IabHelper.QueryInventoryFinishedListener inventoryGotListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(LOG_INAPP, "Inventory get");
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				Log.e(LOG_INAPP, "inventoryGotListener - mHelper NULL !");
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(LOG_INAPP, "Failed to query inventory: " + result);
				connexionError();
				return;
			}

			JSONObject extras = null;

			// If the SKU details can't be read, the exception is printed and extras keeps only the
			// keys set before the failure, so the purchase still launches with a partial payload.
			try {
				extras = new JSONObject();
				extras.put("price", inventory.getSkuDetails(FlowPayment.SKU).getPriceAmountMicros());
				extras.put("currencyCode", inventory.getSkuDetails(FlowPayment.SKU).getPriceCurrencyCode());
				extras.put("productMBEId", MBE_ID);
				extras.put("isConsumable", CONSUMABLE);

			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d(LOG_INAPP, "Query inventory was successful with extraData=" + extras.toString());

			try {
				Log.d(LOG_INAPP, "Start Purchase Flow");
				// Launch failures are only logged, and no dialog is shown.
				mHelper.launchPurchaseFlow(activity, SKU, RC_REQUEST, FlowPayment.this.purchaseFinishedListener, extras);
			} catch (Exception error) {
				Log.e(LOG_INAPP, error.getMessage());
			}
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Log.d(LOG_INAPP, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				int response = result.getResponse();
				// Only the listed response codes show the failure dialog. Any other failure
				// response is only logged, and the flow ends without contacting the server.
				if (response == IabHelper.IABHELPER_VERIFICATION_FAILED || response == IabHelper.IABHELPER_BAD_RESPONSE || response == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE || response == 4 || response == 5 || response == 6 || response == 7) {
					AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
					alert_box.setTitle(context.getString(R.string.app_name));
					alert_box.setMessage(context.getString(R.string.dialog_purchase_fail_inapp_msg)).setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					alert_box.create().show();
				}
				Log.e(LOG_INAPP, "Error purchasing: " + result);
				return;
			}

			// Uses the static context and activity, which means those from the latest constructor
			// call.
			sendToServerChatProduct(purchase, context, activity);
		}
	};

	/**
	 * Static, so every consumeAsync call from sendToServerChatProduct shares one listener. It only
	 * logs, and a failed consumption is not retried.
	 */
	public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListenerAfterPayment = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			Log.d(LOG_INAPP, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (mHelper == null) {
				Log.e(LOG_INAPP, "mConsumeFinishedListenerAfterPayment - mHelper NULL !");
				return;
			}

			if (!result.isSuccess()) {
				Log.e(LOG_INAPP, "mConsumeFinishedListenerAfterPayment - Error while consuming: " + result);
			}
		}
	};

	/**
	 * Entry point after construction; it needs a non-null helper, because initInApp reads
	 * mSetupDone first.
	 */
	public void launchPayment() {
		initInApp();
	}

	private void initInApp() {
		Log.d("HOROSCOPE_INAPP", "Starting setup.");
		// Setup runs only while the helper reports it isn't done; after that, payments go straight
		// to purchaseFlow.
		if (!mHelper.mSetupDone) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d("HOROSCOPE_INAPP", "Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.e("HOROSCOPE_INAPP", "Problem setting up in-app billing: " + result);

						AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
						alert_box.setMessage(R.string.error_connection);
						alert_box.setNeutralButton("OK", null);
						alert_box.create().show();
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) {
						return;
					}

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					purchaseFlow();
				}
			});
		} else {
			purchaseFlow();
		}
	}

	/**
	 * Queries details for the single configured SKU so that inventoryGotListener can read its
	 * price and currency.
	 */
	private void purchaseFlow() {

		try {
			if (mHelper == null) {
				Log.i(LOG_INAPP, "Connexion inapp echouee");
				connexionError();
			} else {
				Log.i("Horoscope-FlowPayment", "SKU=" + SKU);
				Log.d(LOG_INAPP, "Setup successful. Querying/Fill inventory.");
				List<String> listSKU = new ArrayList<String>();
				listSKU.add(SKU);

				Log.i("Horoscope-FlowPayment", "listSKU=" + listSKU);
				mHelper.queryInventoryAsync(true, listSKU, inventoryGotListener);
			}
		} catch (Throwable e) {
			Log.e(LOG_INAPP, "erreur loading InApp\n" + e.getMessage());
			mHelper.flagEndAsync();
			purchaseFlow();
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// The payload is not checked; every purchase is accepted
		return true;
	}

	/**
	 * Logs the message and shows it in a plain OK dialog through alert; both need the static
	 * context to be able to host a dialog.
	 */
	void complain(String message) {
		Log.e(LOG_INAPP, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/**
	 * Any failure while building or showing the dialog is logged, so the listeners that call this
	 * keep running.
	 */
	private void connexionError() {
		try {
			AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
			alert_box.setMessage(R.string.error_connection);

			alert_box.setNeutralButton("OK", null);
			alert_box.create().show();
		} catch (Throwable e) {
			Log.e(LOG_INAPP, e.getMessage());
		}
	}

	/**
	 * Counterpart of the payload built in inventoryGotListener, reading price, currency, server id
	 * and consumable flag back out of getDeveloperPayload. Unlike FlowConsumption's version, the
	 * store id always comes from the purchase SKU, and the analytics calls are guarded.
	 */
	public void sendToServerChatProduct(Purchase purchase, Context context, Activity activity) {

		if (purchase == null)
			return;

		// RUN SERVER
		ProgressDialog dialogVerif = new ProgressDialog(context);
		try {
			dialogVerif.setMessage(context.getString(R.string.store_valid_payment_wait));
			dialogVerif.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Prevent use of back key
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			dialogVerif.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Init server Parameters
		String originalJson = "";
		try {
			// Uses android.util.Base64 with DEFAULT flags, which wrap lines and add a trailing
			// newline; any failure leaves the value empty.
			originalJson = android.util.Base64.encodeToString(purchase.getOriginalJson().getBytes(Charset.forName("UTF-8")), android.util.Base64.DEFAULT);
		} catch (Throwable e) {
		}
		String productMBEId = "";
		String productPrice = "";
		String currencyCode = "";
		boolean isConsumable = true;

		try {
			// A payload that isn't valid JSON keeps the defaults: empty id, price and currency,
			// and consumable true. A price of 0 or less also leaves productPrice empty.
			JSONObject purchaseJson = new JSONObject(purchase.getDeveloperPayload());
			productMBEId = purchaseJson.optString("productMBEId", "");
			long productPriceLong = purchaseJson.optLong("price", 0);
			if (productPriceLong > 0)
				productPrice = String.valueOf(productPriceLong);
			currencyCode = purchaseJson.optString("currencyCode", "");
			isConsumable = purchaseJson.optBoolean("isConsumable", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final fr.belvoto.telechat.model.Purchase purchaseMBE = new fr.belvoto.telechat.model.Purchase(productMBEId, originalJson, productPrice,
				currencyCode, isConsumable);
		purchaseMBE.setStoreProductId(purchase.getSku());

		Log.i("Horoscope-FlowPayment", "PurchaseMBE=" + purchaseMBE.toString());

		fr.belvoto.telechat.model.Purchase.createPurchase(purchaseMBE, new ActivityCallback<String>() {
			@Override
			public void onResponse(final String popupContent) {

				// The dialog is dismissed before any consumption or reporting, so it is already
				// closed if a later step throws.
				try {
					dialogVerif.dismiss();
				} catch (Exception e) {
				}

				if (purchaseMBE.isConsumable()) {

					Log.d("iVoyance-StoreActivity", "Purchase is consumable. Starting consumption.");

					try {
						mHelper.consumeAsync(purchase, mConsumeFinishedListenerAfterPayment);
					} catch (Exception error) {
						Log.e(LOG_INAPP, error.getMessage());
					}
				}
				String purchasePrice = purchaseMBE.getPrice();
				String purchaseCurrencyCode = purchaseMBE.getCurrencyCode();

				// Amplitude needs a price, while StoreBatch and AppsFlyer also need a currency.
				// Amplitude and AppsFlyer each sit in their own try, so a parse failure doesn't
				// stop the calls, popup and handler message that follow.
				if (purchasePrice != null && purchasePrice != "") {
					try {
						/** AMPLITUDE */
						Revenue revenue = new Revenue();
						revenue.setProductId(purchase.getSku());
						revenue.setPrice(Double.parseDouble(purchasePrice));
						revenue.setQuantity(1);
						Amplitude.getInstance().logRevenueV2(revenue);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (purchaseCurrencyCode != null && purchaseCurrencyCode != "") {
						StoreBatch.trackPurchase(purchase.getSku());
						try {
							/** APPSFLYER */
							Map<String, Object> eventValues = new HashMap<String, Object>();
							eventValues.put(AFInAppEventParameterName.REVENUE, Double.parseDouble(purchasePrice));
							eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Packages");
							eventValues.put(AFInAppEventParameterName.CONTENT_ID, purchase.getSku());
							eventValues.put(AFInAppEventParameterName.CURRENCY, purchaseCurrencyCode);
							AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValues);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Google Analytics reporting runs whether or not a price or currency was found.
				PurchaseManager.getInstance().sendNewTransactionToGoogleAnalytics(purchaseMBE, purchase);

				TeleChat.getInstance().launchPaymentPopup(popupContent, R.string.create_account_top_instructions_title);

				// dispatchMessage delivers the message to the handler on this thread instead of
				// queuing it. This happens only on success; onError sends nothing.
				Message message = new Message();
				message.what = 666;
				mCompletedHandler.dispatchMessage(message);
			}

			@Override
			public void onError(fr.belvoto.telenet.model.Error error) {
				try {
					dialogVerif.dismiss();
				} catch (Exception e) {
				}

				// Code 2006 consumes regardless of the consumable flag, 2004 consumes only
				// consumable purchases, and any other code leaves the purchase unconsumed. The
				// server's message is shown in every case.
				if (error.getCode() == 2006) {
					// CONSUME PRODUCT
					try {
						mHelper.consumeAsync(purchase, mConsumeFinishedListenerAfterPayment);
					} catch (Exception errorTaskConsume) {
						Log.e(LOG_INAPP, errorTaskConsume.getMessage());
					}
				} else if (error.getCode() == 2004) {
					if (purchaseMBE.isConsumable()) {
						try {
							mHelper.consumeAsync(purchase, mConsumeFinishedListenerAfterPayment);
						} catch (Exception taskError) {
							Log.e(LOG_INAPP, taskError.getMessage());
						}
					}
				}

				TeleChat.getInstance().launchPaymentPopup(error.getMsg(), R.string.error);

			}
		});
	}
}
