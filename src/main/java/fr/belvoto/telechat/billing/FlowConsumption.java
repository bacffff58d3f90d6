/*
 * Recovers consumable in-app purchases that are still owned and reports them to the server again.
 * forceConsumptionAllConsumableOwnedProducts sets up IabHelper when needed, queries the inventory
 * and makes sure the server product list is loaded. searchConsumeProduct then matches consumable
 * server products against the owned purchases. Each match goes through sendToServerChatProduct,
 * which rebuilds the server purchase from the developer payload, posts it with createPurchase and,
 * depending on the reply, consumes it through the shared mConsumeFinishedListenerAfterPayment.
 * Every method is static, and no state is kept between calls apart from that listener.
 */
package fr.belvoto.telechat.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.TeleChat;
import fr.belvoto.telechat.enums.PaymentType;
import fr.belvoto.telechat.manager.PurchaseManager;
import fr.belvoto.telechat.model.Product;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.tlmqbatch.StoreBatch;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowConsumption {

	private static String LOG_INAPP = "iHoroscope - FlowConsumption";

	/**
	 * Shared consume callback for every purchase sent from this class; it only logs the outcome,
	 * so a failed consumption is not retried here.
	 */
	public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListenerAfterPayment = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			Log.d(LOG_INAPP, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (!result.isSuccess()) {
				Log.e(LOG_INAPP, "mConsumeFinishedListenerAfterPayment FlowConsumption - Error while consuming" + result);
			}
		}
	};

	/**
	 * The helper must not be null, because mSetupDone is read before anything else. Setup runs
	 * only when it is not yet done, and both paths end in the same queryInventoryAsync call with
	 * the first argument true.
	 */
	public static void forceConsumptionAllConsumableOwnedProducts(IabHelper mHelper, Context context) {

		// Listener that's called when we finish querying the items and subscriptions we own
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
				if (mHelper == null) {
					return;
				}

				// Is it a failure?
				if (result.isFailure()) {
					return;
				}

				Log.d(LOG_INAPP, "Query inventory was successful with inventory=" + inventory.mSkuMap);
				Log.d(LOG_INAPP, "Query inventory was successful with all owned Skus=" + inventory.getAllOwnedSkus());

				// When products haven't been loaded yet, the chat in-app list is fetched first.
				// searchConsumeProduct then reads the list from DataStorage, not from the callback
				// argument. An error from the fetch ends the flow with nothing consumed.
				if (DataStorage.getInstance().getProducts() == null) {
					final ActivityCallback productCallback = new ActivityCallback<List<Product>>() {
						@Override
						public void onResponse(List<Product> serverProducts) {

							searchConsumeProduct(inventory, mHelper, context);

						}

						@Override
						public void onError(fr.belvoto.telenet.model.Error error) {

						}
					};
					Product.getProducts("chat", PaymentType.IN_APP, productCallback);
				}
				else
					searchConsumeProduct(inventory, mHelper, context);
			}
		};

		if (!mHelper.mSetupDone) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d("iVoyance_INAPP", "Setup finished.");

					if (!result.isSuccess()) {
						Log.e("iVoyance_INAPP", "Problem setting up in-app billing: " + result);

						// A setup failure shows the connection error dialog and stops, so no
						// inventory query is made; context must be able to host a dialog.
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
					mHelper.queryInventoryAsync(true, mGotInventoryListener);
				}
			});
		} else
			mHelper.queryInventoryAsync(true, mGotInventoryListener);
	}

	/**
	 * Collects owned purchases for consumable server products only, and a null product list does
	 * nothing. Example: with server products A (consumable) and B (not consumable), only A's store
	 * id is looked up, and A's purchase is collected only if it is non-null with state 0.
	 */
	public static void searchConsumeProduct(Inventory inventory, IabHelper mHelper, Context context) {
		List<Product> serverProducts = DataStorage.getInstance().getProducts();
		if (serverProducts != null) {
			List<Purchase> purchasesToConsume = new ArrayList<>();

			// Check for products to consume
			for (int i = 0; i < serverProducts.size(); i++) {
				Product serverProduct = serverProducts.get(i);
				if (serverProduct.isConsumable()) {
					// The lookup is by store product id, so a server product with no matching
					// owned purchase yields null and is skipped.
					Purchase purchase = inventory.getPurchase(serverProduct.getStoreProductId());
					if (purchase != null && purchase.getPurchaseState() == 0) {
						purchasesToConsume.add(purchase);
					}
				}
			}

			// Consume possible products
			if (purchasesToConsume.size() > 0) {
				Log.w(LOG_INAPP, "Query inventory was successful and WE HAVE TO CONSUME SOME PRODUCTS !");
				// Each purchase is sent on its own, with its own progress dialog and server call;
				// the replies can arrive in any order.
				for (int i = 0; i < purchasesToConsume.size(); i++) {
					sendToServerChatProduct(purchasesToConsume.get(i), mHelper, context);
				}
			} else
				Log.d(LOG_INAPP, "Query inventory was successful and NO PRODUCT HAS TO BE CONSUMED !");
		}
	}

	/**
	 * A null purchase is ignored without any message.
	 */
	private static void sendToServerChatProduct(Purchase purchase, final IabHelper mHelper, final Context context) {

		if (purchase != null) {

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
				// Any throwable while encoding leaves originalJson empty instead of stopping the
				// send.
				originalJson = Base64.encode(purchase.getOriginalJson().getBytes(Charset.forName("UTF-8")));
			} catch (Throwable e) {
			}
			String productMBEId = "";
			String storeProductId = "";
			String productPrice = "";
			String currencyCode = "";
			boolean isConsumable = true;

			try {
				// A malformed payload keeps every default: empty id, price and currency, and
				// consumable true. Example: {"productMBEId":"","productId":"x","price":4990000}
				// gives storeProductId "x" and productPrice "4990000"; a zero or missing price
				// leaves productPrice empty.
				JSONObject purchaseJson = new JSONObject(purchase.getDeveloperPayload());
				productMBEId = purchaseJson.optString("productMBEId", "");
				if (productMBEId.isEmpty())
					storeProductId = purchaseJson.optString("productId", productMBEId);
				long productPriceLong = purchaseJson.optLong("price", 0);
				if (productPriceLong > 0)
					productPrice = String.valueOf(productPriceLong);
				currencyCode = purchaseJson.optString("currencyCode", "");
				isConsumable = purchaseJson.optBoolean("isConsumable", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.i("iVoyance-FlowPayment", "extrasJson=" + purchase.getDeveloperPayload());

			final fr.belvoto.telechat.model.Purchase purchaseMBE = new fr.belvoto.telechat.model.Purchase(productMBEId, originalJson, productPrice,
					currencyCode, isConsumable);
			// The store id is attached only when the payload had no server id, which matches how
			// it was read above.
			if (productMBEId.isEmpty())
				purchaseMBE.setStoreProductId(storeProductId);

			Log.i("iVoyance-FlowPayment", "PurchaseMBE=" + purchaseMBE.toString());

			fr.belvoto.telechat.model.Purchase.createPurchase(purchaseMBE, new ActivityCallback<String>() {
				@Override
				public void onResponse(final String popupContent) {

					// Dismiss failures are swallowed so that they don't stop the rest of the reply
					// handling.
					if (null != dialogVerif) {
						try {
							dialogVerif.dismiss();
						} catch (Exception e) {
						}
					}

					// Consumption follows the consumable flag passed into purchaseMBE from the
					// payload, not the server product list.
					if (purchaseMBE.isConsumable()) {
						Log.d(LOG_INAPP, "Purchase is consumable. Starting consumption.");
						try {
							mHelper.consumeAsync(purchase, mConsumeFinishedListenerAfterPayment);
						} catch (Exception error) {
							Log.e(LOG_INAPP, error.getMessage());
						}
					}

					PurchaseManager.getInstance().sendNewTransactionToGoogleAnalytics(purchaseMBE, purchase);

					String purchasePrice = purchaseMBE.getPrice();
					String purchaseCurrencyCode = purchaseMBE.getCurrencyCode();

					/** AMPLITUDE */
					Revenue revenue = new Revenue();
					Map<String, Object> eventValues = new HashMap<String, Object>();
					// Amplitude and AppsFlyer receive the same parsed price; Amplitude also gets
					// the SKU as product id and a quantity of 1.
					eventValues.put(AFInAppEventParameterName.REVENUE, Double.parseDouble(purchasePrice));
					StoreBatch.trackPurchase(purchase.getSku());

					revenue.setProductId(purchase.getSku());
					revenue.setPrice(Double.parseDouble(purchasePrice));
					revenue.setQuantity(1);
					Amplitude.getInstance().logRevenueV2(revenue);

					/** APPSFLYER */
					eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Packages");
					eventValues.put(AFInAppEventParameterName.CONTENT_ID, purchase.getSku());
					eventValues.put(AFInAppEventParameterName.CURRENCY, purchaseCurrencyCode);
					AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValues);

					TeleChat.getInstance().launchPaymentPopup(popupContent, R.string.create_account_top_instructions_title);

				}

				@Override
				public void onError(fr.belvoto.telenet.model.Error error) {
					if (null != dialogVerif) {
						try {
							dialogVerif.dismiss();
						} catch (Exception e) {
						}
					}

					// Code 2003 skips consumption entirely, 2006 consumes whatever the consumable
					// flag says, and any other code consumes only consumable purchases. Every
					// branch then shows the server's message in the error popup.
					if (error.getCode() != 2003) {
						if (error.getCode() == 2006) {
							// CONSUME PRODUCT
							try {
								Log.d(LOG_INAPP, "Purchase is refunded.");
								mHelper.consumeAsync(purchase, mConsumeFinishedListenerAfterPayment);
							} catch (Exception errorTaskConsume) {
								Log.e(LOG_INAPP, errorTaskConsume.getMessage());
							}
						} else {
							if (purchaseMBE.isConsumable()) {
								Log.d(LOG_INAPP, "Purchase is consumable. Starting consumption.");
								try {
									mHelper.consumeAsync(purchase, mConsumeFinishedListenerAfterPayment);
								} catch (Exception errorTaskConsume) {
									Log.e(LOG_INAPP, errorTaskConsume.getMessage());
								}
							}
						}
					}

					TeleChat.getInstance().launchPaymentPopup(error.getMsg(), R.string.error);
				}
			});
		}
	}
}
