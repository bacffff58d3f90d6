/*
 * Runs a payment flow for one product inside a bottom sheet, showing one step at a time in a
 * single container. onViewCreated builds one helper per step and a ViewResult that clears the
 * container and inserts the layout for the requested PaymentStep. Step helpers and outside code
 * move the flow through that ViewResult or through onChangedView, which can also store the
 * OnPaymentResponse that the success and error steps show. PayPal results are posted to the
 * purchases/paypal endpoint, tied to the activity's latest payment id, and the sheet then moves to
 * the waiting step.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.events.OnPaymentResponse;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.ErrorBS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.FormBS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.OrderChoosePaymentBS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.OrderNewCardBS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.OrderOlderCardBS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.OrderWHABS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.ProductDetailsBS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.SaveCardBS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.SuccessBS;
import fr.belvoto.telechat.firestore.spg.bottomSheet.layout.WaitingBS;
import fr.belvoto.telechat.model.Product;
import fr.belvoto.telechat.views.StoreActivity;
import fr.belvoto.telenet.helpers.EnvironmentHelper;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.model.response.BaseApiResponse;
import fr.belvoto.telenet.network.NetworkingHelper;

import java.util.Map;

import okhttp3.Response;

/**
 * Needs a host that implements ItemClickListener and a StoreActivity passed in at construction.
 * Its flow state lives in the fields below and in the step helpers created in onViewCreated.
 */
public class BottomSheetDialog extends BottomSheetDialogFragment implements View.OnClickListener, PaymentMethodNonceCreatedListener, BraintreeErrorListener {


	public static final String TAG = "ActionBottomDialog";

	private ItemClickListener mListener;


	/**
	 * Only the four-argument constructor replaces this value, so the three-argument form always
	 * opens on the product details step.
	 */
	PaymentStep startPaymentStep = PaymentStep.DETAILS;
	/**
	 * Stays null until onViewCreated runs, which is why onChangedView checks it before use.
	 */
	ViewResult resultListener;
	/**
	 * Is set and read only through the accessors below, so any step that holds this dialog can
	 * share the choice.
	 */
	private Boolean saveCard = false;
	Product product;
    String url;
    public StoreActivity activity;
	/**
	 * Keeps the last non-null response given to onChangedView, and the SUCCESS and ERROR steps
	 * pass it to their helpers.
	 */
	OnPaymentResponse event;
	LinearLayout layout;

    public BraintreeFragment mBraintreeFragment;

    public BottomSheetDialog(Product product, String url, PaymentStep startPaymentStep, StoreActivity activity){
        this.product = product;
        this.url = url;
        this.startPaymentStep = startPaymentStep;
        this.activity = activity;
        // Copies the activity's Braintree fragment reference at construction time. A null activity
        // would throw here.
        this.mBraintreeFragment = activity.mBraintreeFragment;
    }

    public BottomSheetDialog(Product product, String url, StoreActivity activity){
        this.product = product;
        this.url = url;
        this.activity = activity;
        this.mBraintreeFragment = activity.mBraintreeFragment;
    }

    /**
     * For the system, which re-creates a shown sheet after a rotation or a restore. Its payment is
     * gone with the old screen, so onViewCreated closes it.
     */
    public BottomSheetDialog(){
    }

    @NonNull
    public static BottomSheetDialog newInstance(Product product, String url, StoreActivity activity){
        return new BottomSheetDialog(product, url, activity);
    }

    @NonNull
    public static BottomSheetDialog newInstance(Product product, String url, PaymentStep step, StoreActivity activity){
        return new BottomSheetDialog(product, url, step, activity);
    }

    @Override
	public int getTheme() {
		return R.style.BottomSheetDialogTheme;
	}

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);
        // Casts to the Material dialog class so the show listener below can find the sheet's
        // container view.
        com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog = (com.google.android.material.bottomsheet.BottomSheetDialog)super.onCreateDialog(savedInstanceState);

        bottomSheetDialog.setOnShowListener(dialog -> {
            // When the dialog is shown, the sheet is forced to the expanded state so a tall step
            // layout opens fully and not at the peek height.
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog)
                    .findViewById(com.google.android.material.R.id.design_bottom_sheet));
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return bottomSheetDialog;
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container,savedInstanceState);

		return inflater.inflate(R.layout.bottom_sheet_payment, container, false);
	}


		
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Re-created by the system (see the no-argument constructor): no payment to show.
        if (activity == null) {
            dismiss();
            return;
        }

        // Each step helper is created once per view and reused. Going back to a step rebuilds its
        // layout from the same helper object.
        final ProductDetailsBS productDetailsBS = new ProductDetailsBS(product, this);
        final OrderNewCardBS orderWithNewCardBS = new OrderNewCardBS(product, this, url);
        final OrderOlderCardBS orderOlderCardBS = new OrderOlderCardBS(product, this, activity);
        final WaitingBS waitingBS = new WaitingBS(this);
        final SuccessBS successBS = new SuccessBS(this);
        final ErrorBS errorBS = new ErrorBS(this);
        final FormBS formBS = new FormBS(this);
        final SaveCardBS saveCardBS = new SaveCardBS(this);
		final OrderChoosePaymentBS orderChoosePaymentBS = new OrderChoosePaymentBS(product, this, url);
		final OrderWHABS orderWHABS = new OrderWHABS(product, this, activity);


                //MAIN VIEWS
		resultListener = new ViewResult() {
			@Override
			public void onResult(@NonNull PaymentStep result) {

				// Removing every child first means only one step is visible. For example, a move
				// from DETAILS to WAITING swaps the details layout for the waiting layout.
				layout.removeAllViews();
				switch (result) {

					case DETAILS:
							// Inside this anonymous class, this is the ViewResult, so a step
							// layout can call onResult to move the sheet to another step.
							layout.addView(productDetailsBS.getLayout(this));
						break;
					case NEW_CARD:
							layout.addView(orderWithNewCardBS.getLayout(this));
						break;
					case OLD_CARD:
							layout.addView(orderOlderCardBS.getLayout(this));
						break;
					case SUCCESS:
                            // Uses the event last stored by onChangedView. If none was ever
                            // stored, the helper gets null.
                            successBS.setEvent(event);
							layout.addView(successBS.getLayout(this));
						break;
					case ERROR:
							errorBS.setEvent(event);
							layout.addView(errorBS.getLayout(this));
						break;
					case CHOOSE_PAYMENT_METHOD:
						layout.addView(orderChoosePaymentBS.getLayout(this));
						break;
					case WHA:
						layout.addView(orderWHABS.getLayout(this));
						break;
					case FORM:
						layout.addView(formBS.getLayout(this));
						break;
					case SAVE_CARD:
						layout.addView(saveCardBS.getLayout(this));
						break;
                    case WAITING:
                        layout.addView(waitingBS.getLayout(this));
                        break;
					// DISMISS adds nothing to the container and closes the sheet.
					case DISMISS:
							dismiss();


						break;
				}

			}
		};

      // Must be assigned before the first onResult call on the next line, because onResult writes
      // into layout.
      layout = view.findViewById(R.id.bottom_sheet);

		resultListener.onResult(startPaymentStep);
	}


	//click listener for my custom button events on button row
	@Override
	public void onClick(View view) {
		// Assumes the clicked view is a TextView, and passes its text to the host before closing
		// the sheet.
		TextView textView = (TextView) view;
		mListener.onItemClick(textView.getText().toString());
		dismiss();
	}

	//Interface for button click events on button row
	public interface ItemClickListener {
		public void onItemClick(String item);
	}
	
	//The host activity must provide the item click listener
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a context that does not implement ItemClickListener fails at once with a
		// RuntimeException.
		if (context instanceof ItemClickListener) {
			mListener = (ItemClickListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement ItemClickListener");
		}
	}
	
	//Release the item click listener
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;

	}

	public interface ViewResult {
		public void onResult(@NonNull  PaymentStep result);
	}


	public Boolean getSaveCard() {
		return saveCard;
	}

	public void setSaveCard(Boolean saveCard) {
		this.saveCard = saveCard;
	}

	/**
	 * A null event leaves the stored event unchanged. Before the view is built, the step change is
	 * dropped and not queued.
	 */
	public void onChangedView(PaymentStep step, OnPaymentResponse event){
		if(event != null)
		    this.event = event;
	    if(resultListener != null)
		    resultListener.onResult(step);
	}

    /**
     * Reports the PayPal outcome for the latest entry in activity.lastPaymentIds, so that list
     * must not be empty. The status is success only when the proof of payment state equals
     * approved. A null confirmation sends error with no PayPal payment id. The server reply is
     * only logged, and the sheet moves to WAITING on every path.
     */
    public void paypalNotification(PaymentConfirmation confirmation){

        ActivityCallback contentCallback = new ActivityCallback<BaseApiResponse>() {
            @Override
            public void onResponse(BaseApiResponse response) {
                Log.i("DEBUG", "Success  => "+response.toString());
            }
            @Override
            public void onError(fr.belvoto.telenet.model.Error error) {
                Log.i("DEBUG", "Error  => "+error.toString());
            }
        };

        if(confirmation == null){
            sendPayPalResponse("error", activity.lastPaymentIds.get(activity.lastPaymentIds.size() - 1),null, contentCallback);
        }else {
            String status = "error";
            if (confirmation.getProofOfPayment().getState().equals("approved"))
                status = "success";

            sendPayPalResponse(status, activity.lastPaymentIds.get(activity.lastPaymentIds.size() - 1), confirmation.getProofOfPayment().getPaymentId(), contentCallback);
        }
        resultListener.onResult(PaymentStep.WAITING);
    }

    /**
     * Starts from the shared common parameters and adds the three values. It then signs the map
     * for the purchases/paypal path and posts it as query parameters, parsing the reply as a
     * BaseApiResponse.
     */
    void postPaypalResponse(String status, String paymentId, String proofId, final ApiCallback<BaseApiResponse> callback) {
        Map<String, String> params = NetworkingHelper.getInstance().getCommonParameters(true);
        params.put("status", status);
        params.put("paymentId", paymentId);
        params.put("paypalPaymentId", proofId);

        // Runs only after every value has been put, so signParams receives the complete map.
        NetworkingHelper.getInstance().signParams(params, "purchases/paypal");

        AndroidNetworking.post(EnvironmentHelper.getInstance().getApiUrl() + "purchases/paypal")
                .addQueryParameter(params)
                .setTag(this)
                .setPriority(Priority.MEDIUM)
                .build().getAsOkHttpResponseAndParsed(new TypeToken<BaseApiResponse>(){}, callback);
    }

    /**
     * Adapts the network layer's ApiCallback to an ActivityCallback, sending success data to
     * onResponse and failures to onError.
     */
    public void sendPayPalResponse(String status, String paymentId, String proofId, final ActivityCallback<BaseApiResponse> callback){
        postPaypalResponse(status, paymentId, proofId, new ApiCallback<BaseApiResponse>() {
            @Override
            public void onSuccess(Response response, BaseApiResponse data) {
                callback.onResponse(data);
            }

            @Override
            public void onFailed(fr.belvoto.telenet.model.Error error, BaseApiResponse data) {
                callback.onError(error);
            }

        });

    }

    @Override
    public void onError(Exception error) {

    }

    //BRAINTREE
    @Override
    public void onPaymentMethodNonceCreated(@NonNull PaymentMethodNonce paymentMethodNonce) {
        Log.i("DEBUG", "onPaymentMethodNonceCreated");
        Log.i("DEBUG", paymentMethodNonce.toString());
        Log.i("DEBUG", paymentMethodNonce.getDescription());
        Log.i("DEBUG", "" + paymentMethodNonce.describeContents());
    }
}
