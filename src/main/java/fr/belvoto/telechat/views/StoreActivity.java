/*
 * Shows a store of credit packs and promotional offers, and starts purchases through one of two
 * payment paths chosen from the current user's payment methods. onCreate sets up the toolbar, the
 * hidden offer pager and the hidden product list, then prepares either the IabHelper or a
 * BraintreeFragment; both paths then call retrieveList, which fetches products into DataStorage
 * and hands off to populateView. The in-app path prices products and offers from a store inventory
 * query before showing them, while the SPG path shows the DataStorage data as it is. Both paths
 * build the offer pager, a self-reposting carousel on the shared Handler, and the list adapter.
 * SPG taps request a payment URL, keep its id in lastPaymentIds and open BottomSheetDialog until
 * an OnPaymentResponse event carrying that id arrives through EventBus.
 */
package fr.belvoto.telechat.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.TeleChat;
import fr.belvoto.telechat.billing.FlowConsumption;
import fr.belvoto.telechat.billing.FlowPayment;
import fr.belvoto.telechat.billing.IabHelper;
import fr.belvoto.telechat.billing.IabResult;
import fr.belvoto.telechat.billing.Inventory;
import fr.belvoto.telechat.billing.Security;
import fr.belvoto.telechat.billing.SkuDetails;
import fr.belvoto.telechat.enums.PaymentType;
import fr.belvoto.telechat.events.OnPaymentResponse;
import fr.belvoto.telechat.events.OnRefreshCredits;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.PaymentStep;
import fr.belvoto.telechat.firestore.spg.model.ResourcesPayment;
import fr.belvoto.telechat.firestore.spg.model.TCTPayment;
import fr.belvoto.telechat.firestore.tools.PendingMessagesManager;
import fr.belvoto.telechat.model.Offer;
import fr.belvoto.telechat.model.OfferLabel;
import fr.belvoto.telechat.model.Product;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telenet.helpers.EnvironmentHelper;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.model.response.BaseApiResponse;
import fr.belvoto.telenet.network.NetworkingHelper;
import fr.belvoto.tlmqbatch.ToolsBatch;
import fr.belvoto.toolbox.DeepLink.DeepLinkManager;
import fr.belvoto.toolbox.DeviceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the bottom sheet's item listener and as Braintree's nonce and error listener; the
 * Braintree listeners are registered only in initSPG.
 */
public class StoreActivity extends AppCompatActivity implements BottomSheetDialog.ItemClickListener, PaymentMethodNonceCreatedListener, BraintreeErrorListener {

    /**
     * Filled from DataStorage when the activity is constructed, then replaced by
     * getPaymentMethodType in onCreate. Every payment-type branch below reads this field, not
     * DataStorage.
     */
    private PaymentType paymentType = DataStorage.getInstance().getPaymentType();

    /**
     * Null until the first load. MyAdapter reads it by position, and getItemCount reports 0 while
     * it is null.
     */
    List<Product> items;
    /**
     * Created lazily by the first populate call. The null check there keeps one carousel chain per
     * activity. Page drags, deep-linked offers and onDestroy clear its queue.
     */
    private Handler handler;
    /**
     * Holds the last sheet created. showBottomSheet replaces it on each product tap, and
     * manageBottomSheetOnPayment reuses it or creates one.
     */
    BottomSheetDialog bottomSheetPayment;
    /**
     * Set only on the IN_APP path and null on SPG, which is why onStart, onDestroy and the setup
     * callback check it. onDestroy sets it back to null after a successful dispose.
     */
    protected IabHelper mHelper = null;

    private ViewPager headerViewPager;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView listStore;
    private OfferViewPagerAdapter headerViewPagerAdapter;
    private MyAdapter myAdapter;
    /**
     * Reference to the offer list stored by the last populate call. The pager listener marks its
     * entries seen by page position.
     */
    private List<Offer> offers;

    private TextView toolbarCredits;

    /**
     * Created only on the SPG path and stays null with in-app billing.
     */
    public BraintreeFragment mBraintreeFragment;

    TCTPayment payment;
    /**
     * Ids returned by payment URL requests, appended in click order. The nonce handler sends the
     * newest one, and each payment event removes its own id, so an id counts for one notification
     * only.
     */
    public ArrayList<String> lastPaymentIds = new ArrayList<>();

    /**
     * Skips the sheet while the activity is destroyed or finishing, so no fragment is added to a
     * screen that is going away. Each call creates a new sheet and replaces the field.
     */
    public void showBottomSheet(Product product, String url) {
        if (!isDestroyed() && !isFinishing()) {
            bottomSheetPayment = BottomSheetDialog.newInstance(product, url, this);
            bottomSheetPayment.show(getSupportFragmentManager(), "ActionBottomDialog");
        }
    }

    /**
     * Registers an id in the same list used by taps, so a later OnPaymentResponse with that id is
     * handled.
     */
    public void addPaymentId(String id) {
        lastPaymentIds.add(id);
    }

    /**
     * Picks IN_APP when the user's payment methods contain "in_app", and SPG when the list exists
     * without it. It falls back to IN_APP with no user or no list. For example, methods ["card"]
     * give SPG, and a null user gives IN_APP. The choice is written to DataStorage first and then
     * read back into the field.
     */
    private void getPaymentMethodType() {
        if (DataStorage.getInstance().getCurrentUser() != null && DataStorage.getInstance().getCurrentUser().getPaymentMethods() != null) {
            DataStorage.getInstance().setPaymentType(DataStorage.getInstance().getCurrentUser().getPaymentMethods().contains("in_app") ? PaymentType.IN_APP : PaymentType.SPG);
        } else {
            DataStorage.getInstance().setPaymentType(PaymentType.IN_APP);
        }
        paymentType = DataStorage.getInstance().getPaymentType();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // Check if payment type is SPG or InApp //
        getPaymentMethodType();

        ToolsBatch.visitedPage(getResources().getString(R.string.BATCH_STORE_KEY));
        //
        // Toolbar //
        //
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        // Only its title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageView backActivity = toolbar.findViewById(R.id.toolbar_back);
        backActivity.setOnClickListener(view -> finish());

        toolbarCredits = toolbar.findViewById(R.id.toolbar_credits);
        // The count includes pending messages and is shown only when a user is logged in. onResume
        // and credit events refresh it later.
        if (DataStorage.getInstance().getCurrentUser() != null)
            toolbarCredits.setText(getString(R.string.credits, PendingMessagesManager.getInstance().getCreditBalanceWithPendingMessage()));

        //
        // View Pager //
        //
        headerViewPager = findViewById(R.id.store_viewpager);
        tabLayout = findViewById(R.id.tab_layout);
        // The pager and tabs stay hidden until populate has data to show.
        headerViewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);

        //
        // List Store //
        //
        listStore = findViewById(R.id.store_list_store);
        listStore.setHasFixedSize(true);
        // Stays hidden until the list adapter is first created.
        listStore.setVisibility(View.GONE);
        listStore.setNestedScrollingEnabled(false);
        listStore.setFocusable(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listStore.setLayoutManager(linearLayoutManager);

        // One-element array, because the anonymous listener cannot assign a captured local.
        // Starting at SETTLING means the first state change can never match the drag-then-settle
        // test.
        final int[] previousState = {ViewPager.SCROLL_STATE_SETTLING};
        headerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly during any scroll, programmatic or manual. It marks the offer
                // at the left visible position as seen, guarded against a missing or empty list.
                if (offers != null && offers.size() > 0) {
                    offers.get(position).setSeen();
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag followed by settling means the user swiped by hand. Clearing the
                // handler's queue stops the carousel for the rest of the screen's life, because
                // populate restarts it only while handler is null.
                if (previousState[0] == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
                    handler.removeCallbacksAndMessages(null);
                }
                previousState[0] = state;
            }
        });

        //
        // Swipe to Refresh //
        //
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloads with the current payment type. It does not repeat the billing or
                        // Braintree setup.
                        retrieveList(paymentType);
                    }
                }
        );

        // Only one of mHelper and mBraintreeFragment is ever created, depending on this branch.
        if (paymentType == PaymentType.IN_APP)
            initInApp();
        else
            initSPG();
    }

    private void initSPG() {
        try {
            // The fragment is created with the tokenization key string, and this activity is added
            // as its listener. An InvalidArgumentException is only printed; the product fetch
            // below still runs without a fragment.
            mBraintreeFragment = BraintreeFragment.newInstance(this, "BRAINTREE_TOKENIZATION_KEY");
            mBraintreeFragment.addListener(this);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }

        retrieveList(paymentType);
        payment = new TCTPayment();
    }

    private void initInApp() {
        // The helper is built with the application context and the key from Security.
        mHelper = new IabHelper(TeleChat.getInstance().getApplication().getApplicationContext(), Security.getKeyTLMQ());
        // When setup is already done the list is fetched at once. Otherwise the fetch waits for
        // the setup callback, and a failed setup fetches nothing, so the list stays hidden.
        if (mHelper.isSetupDone()) {
            retrieveList(paymentType);
            return;
        }
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("onIabSetupFinished", "Setup finished.");
                // mHelper is null once onDestroy has disposed it, so a setup finishing after the
                // screen closed does nothing.
                if (mHelper == null) return;
                if (result.isFailure()) {
                    // Oh noes, there was a problem.
                    return;
                } else {
                    retrieveList(paymentType);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the store becomes visible, owned consumable products are consumed. This
        // happens only on the in-app path, where mHelper exists.
        if (mHelper != null)
            FlowConsumption.forceConsumptionAllConsumableOwnedProducts(mHelper, this);

        // The check avoids registering twice, since EventBus rejects a second registration of the
        // same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Events are therefore handled only between onStart and onStop, including payment
        // responses.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // Clears EventBus's static caches of event types.
        EventBus.clearCaches();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onRefreshCredits(OnRefreshCredits onRefreshCredits) {
        TeleChat.refreshNumberOfCredit(toolbarCredits, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        TeleChat.refreshNumberOfCredit(toolbarCredits, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The carousel runnable reposts itself, so it is removed with the screen.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (mHelper != null)
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (Throwable e) {
            }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back always closes the store through finish, without the default back handling.
        finish();
    }

    /**
     * Passed to every FlowPayment. Each message is logged, and what == 666 adds a second log line.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    public Handler mTransactionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.i("iVoyance-StoreActivity", "Transaction complete");
            if (msg.what == 666) {
                Log.i("Store", "Achat Package effectué");
            }
            return false;
        }
    });

    @Override
    public void onItemClick(String s) {
    }

    /**
     * Requests the "chat" product group for the given payment type. A response is stored in
     * DataStorage and rendered through populateView, while an error only stops the spinner.
     */
    private void retrieveList(PaymentType paymentType) {
        // The spinner stays on for the whole fetch, and both callbacks turn it off. The current
        // products and offers are cleared in place before the request, and their adapters told.
        swipeRefreshLayout.setRefreshing(true);
        if (items != null) {
            items.clear();
            myAdapter.notifyDataSetChanged();
        }
        if (offers != null) {
            offers.clear();
            headerViewPagerAdapter.notifyDataSetChanged();
        }

        Product.getProducts("chat", paymentType, new ActivityCallback<List<Product>>() {
            @Override
            public void onResponse(List<Product> results) {
                try {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    DataStorage.getInstance().setProducts(results);
                    for (Product p : results) {
                        Log.i("DEBUG", p.toString());
                    }
                } catch (Exception ignored) {
                }
                // Called after the try, so a failure while storing or logging still leads to a
                // render from whatever DataStorage holds.
                populateView();
            }

            @Override
            public void onError(Error error) {
                try {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The payment type picks how products are priced before they are shown.
     */
    private void populateView() {
        if (paymentType == PaymentType.IN_APP) {
            getProductsForInApp();
        } else {
            getProductsForSPG();
        }
    }

    /**
     * Gathers the store SKUs of "chat" offers first, then of "chat" products, and queries the
     * inventory for their details. Each chat product's title, description, price, micros and
     * currency are then copied into the first matching product and offer that has no currency yet.
     * The pager, carousel and list are built only afterwards.
     */
    private void getProductsForInApp() {
        ArrayList<String> moreSkus = new ArrayList<>();
        List<Product> results = DataStorage.getInstance().getProducts();
        // One-element array so the listener and the carousel runnable can read the list and
        // replace it.
        List<Offer>[] offers = new List[]{DataStorage.getInstance().getListOffers()};
        List<Product> chatProducts = new ArrayList<>();
        // With no products nothing is queried, and since the spinner is already off, the screen
        // stays empty.
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                Product product = results.get(i);
                if (product.getGroupId().equalsIgnoreCase("chat")) {
                    chatProducts.add(product);
                }
            }
            // Offers are filtered by group, skipping those without a group id. Their SKUs are
            // queried even though prices are copied only from chat product details below.
            for (int i = 0; i < offers[0].size(); i++) {
                Offer offer = offers[0].get(i);
                if (offer.getGroupId() != null && offer.getGroupId().equalsIgnoreCase("chat")) {
                    moreSkus.add(offer.getStoreProductId());
                }
            }
            for (int i = 0; i < chatProducts.size(); i++) {
                Product product = chatProducts.get(i);
                moreSkus.add(product.getStoreProductId());
            }
            try {
                // Passing true asks the helper to fetch SKU details for the listed SKUs, not just
                // ownership.
                mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // A failed query shows the error popup, whose confirm button closes the
                        // store.
                        if (result.isFailure()) {
                            showPopUpError();
                            return;
                        }
                        for (int i = 0; i < chatProducts.size(); i++) {
                            SkuDetails details = inventory.getSkuDetails(chatProducts.get(i).getStoreProductId());
                            // One chat product without store details stops the whole pass. Nothing
                            // is assigned, and the pager and list stay hidden behind the popup.
                            if (details == null) {
                                showPopUpError();
                                return;
                            }
                            for (int j = 0; j < results.size(); j++) {
                                Log.i("DEBUG", "details=" + details);
                                // Matching is case-insensitive on the SKU, and only entries whose
                                // currency is still null are filled. With two products sharing a
                                // SKU, the first lookup fills the first one and a second lookup of
                                // the same SKU fills the next, because break stops at the first
                                // unpriced match.
                                if (details != null && details.getSku().equalsIgnoreCase(results.get(j).getStoreProductId()) && results.get(j).getCurrency() == null) {
                                    results.get(j).setTitle(details.getTitle());
                                    results.get(j).setDetails(details.getDescription());
                                    results.get(j).setPrice(details.getPrice());
                                    results.get(j).setPriceAmountMicros(details.getPriceAmountMicros());
                                    results.get(j).setCurrency(details.getPriceCurrencyCode());
                                    break;
                                }
                            }

                            // Offers are priced only from chat product details. An offer whose SKU
                            // matches no chat product keeps a null currency.
                            for (int j = 0; j < offers[0].size(); j++) {
                                if (details != null && details.getSku().equalsIgnoreCase(offers[0].get(j).getStoreProductId()) && offers[0].get(j).getCurrency() == null) {
                                    offers[0].get(j).setTitle(details.getTitle());
                                    offers[0].get(j).setDetails(details.getDescription());
                                    offers[0].get(j).setPrice(details.getPrice());
                                    offers[0].get(j).setPriceAmountMicros(details.getPriceAmountMicros());
                                    offers[0].get(j).setCurrency(details.getPriceCurrencyCode());
                                    break;
                                }
                            }
                        }
                        // Prices are written back to the activity and to DataStorage, where the
                        // pager adapter reads offers.
                        items = results;
                        StoreActivity.this.offers = offers[0];
                        DataStorage.getInstance().setProducts(results);
                        DataStorage.getInstance().setListOffers(offers[0]);

                        headerViewPager.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.VISIBLE);

                        headerViewPagerAdapter = new OfferViewPagerAdapter(StoreActivity.this);
                        headerViewPager.setAdapter(headerViewPagerAdapter);
                        // The pager visibility is then recomputed from the adapter count, while
                        // the tabs stay visible even with no offers.
                        headerViewPager.setVisibility(headerViewPagerAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                        // The true flag keeps the tabs refreshed when the adapter's data changes.
                        tabLayout.setupWithViewPager(headerViewPager, true);

                        // Only the first populate starts a carousel. Its first step runs 2000 ms
                        // later and then every 7000 ms while offers remain.
                        if (handler == null) {
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Compares the pager's live count, which comes from
                                    // DataStorage, with the snapshot captured here. If they
                                    // differ, the snapshot is refreshed and the adapter notified.
                                    // Only the last branch posts the runnable again, so after a
                                    // mismatch or with no offers the auto-advance does not
                                    // continue.
                                    if (headerViewPager != null && headerViewPager.getAdapter().getCount() != offers[0].size()) {
                                        offers[0] = DataStorage.getInstance().getListOffers();
                                        headerViewPager.getAdapter().notifyDataSetChanged();
                                    } else if (!DataStorage.getInstance().getListOffers().isEmpty()) {
                                        // With 3 offers and current item 2, (2 + 1) % 3 gives 0,
                                        // so the carousel wraps to the first offer. The offer now
                                        // shown is then marked seen.
                                        headerViewPager.setCurrentItem((headerViewPager.getCurrentItem() + 1) % DataStorage.getInstance().getListOffers().size(), true);
                                        handler.postDelayed(this, 7000);
                                        DataStorage.getInstance().getListOffers().get(headerViewPager.getCurrentItem()).setSeen();

                                        // An "offers" extra wins over "products". Opening an offer
                                        // moves the pager to it and clears the handler's queue,
                                        // which ends the carousel.
                                        if (getIntent().getStringExtra("offers") != null) {
                                            Log.i("DEBUG", "StoreActivity: offers is not null=" + getIntent().getStringExtra("offers"));
                                            showOfferForDeepLink(getOfferForDeepLink(getIntent().getStringExtra("offers")));
                                        } else if (getIntent().getStringExtra("products") != null) {
                                            Log.i("DEBUG", "StoreActivity: products is not null=" + getIntent().getStringExtra("products"));
                                            showProductForDeepLink(getProductForDeepLink(getIntent().getStringExtra("products")));
                                        }
                                    }
                                }
                            }, 2000);
                        }

                        // The list adapter is created once. Later loads replace items and notify
                        // it, without creating a new adapter.
                        if (myAdapter == null) {
                            myAdapter = new MyAdapter();
                            listStore.setAdapter(myAdapter);
                            listStore.setVisibility(View.VISIBLE);
                        } else {
                            myAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the server's products and offers without any store query, so prices come from the
     * Product data. It links each consumable offer to the product whose id equals the offer id,
     * compared case-insensitively, or to null when there is none. It then builds the pager,
     * carousel and list in the same way as the in-app path.
     */
    private void getProductsForSPG() {
        List<Product> results = DataStorage.getInstance().getProducts();

        items = results;
        for (Product p : results) {
            Log.i("DEBUG", p.toString());
        }

        for (Offer offer : DataStorage.getInstance().getListOffers()) {
            if (offer.getConsumable()) {
                offer.setProduct(getProductForDeepLink(offer.id));
            }
        }

        // One-element array so the carousel runnable can replace the list it compares against.
        List<Offer>[] offers = new List[]{DataStorage.getInstance().getListOffers()};
        this.offers = offers[0];
        DataStorage.getInstance().setProducts(results);
        DataStorage.getInstance().setListOffers(offers[0]);

        headerViewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);

        headerViewPagerAdapter = new OfferViewPagerAdapter(StoreActivity.this);
        headerViewPager.setAdapter(headerViewPagerAdapter);
        headerViewPager.setVisibility(headerViewPagerAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        tabLayout.setupWithViewPager(headerViewPager, true);

        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Same rule as the in-app carousel: a count mismatch refreshes the snapshot
                    // and stops reposting, and otherwise the pager advances and the runnable is
                    // posted again in 7000 ms.
                    if (headerViewPager != null && headerViewPager.getAdapter().getCount() != offers[0].size()) {
                        offers[0] = DataStorage.getInstance().getListOffers();
                        headerViewPager.getAdapter().notifyDataSetChanged();
                    } else if (!DataStorage.getInstance().getListOffers().isEmpty()) {
                        headerViewPager.setCurrentItem((headerViewPager.getCurrentItem() + 1) % DataStorage.getInstance().getListOffers().size(), true);
                        handler.postDelayed(this, 7000);
                        DataStorage.getInstance().getListOffers().get(headerViewPager.getCurrentItem()).setSeen();

                        if (getIntent().getStringExtra("offers") != null) {
                            Log.i("DEBUG", "StoreActivity: offers is not null=" + getIntent().getStringExtra("offers"));
                            showOfferForDeepLink(getOfferForDeepLink(getIntent().getStringExtra("offers")));
                        } else if (getIntent().getStringExtra("products") != null) {
                            Log.i("DEBUG", "StoreActivity: products is not null=" + getIntent().getStringExtra("products"));
                            showProductForDeepLink(getProductForDeepLink(getIntent().getStringExtra("products")));
                        }
                    }
                }
            }, 2000);
        }

        if (myAdapter == null) {
            myAdapter = new MyAdapter();
            listStore.setAdapter(myAdapter);
            listStore.setVisibility(View.VISIBLE);
        } else {
            myAdapter.notifyDataSetChanged();
        }
    }

    private void showPopUpError() {
        // The dialog cannot be cancelled, so only the confirm button closes it, and that button
        // also finishes the activity.
        SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)

                .setTitleText(getString(R.string.error))
                .setContentText(getString(R.string.error_store))
                .setConfirmText(getString(R.string.onboarding_continue))
                .setConfirmClickListener(sDialog -> {
                    sDialog.dismiss();
                    finish();
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onError(Exception error) {
        error.printStackTrace();
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        manageBottomSheetOnPayment(PaymentStep.WAITING, null);

        Log.i("DEBUG", "paymentId=" + lastPaymentIds.get(lastPaymentIds.size() - 1));
        Log.i("DEBUG", "nonce created");

        postPaymentBraintree(lastPaymentIds.get(lastPaymentIds.size() - 1), paymentMethodNonce.getNonce(), new ActivityCallback<BaseApiResponse>() {
            @Override
            public void onResponse(BaseApiResponse results) {
            }

            @Override
            public void onError(Error error) {
                manageBottomSheetOnPayment(PaymentStep.ERROR, null);
            }
        });
    }

    void postPaymentBraintreeRequest(String paymentId, String paymentMethodNonce, ApiCallback<BaseApiResponse> apiCallback) {

        // The values are sent as query parameters on the POST.
        final Map<String, String> params = NetworkingHelper.getInstance().getCommonParameters(true);

        params.put("paymentId", paymentId);
        params.put("paymentMethodNonce", paymentMethodNonce);
        // Signing happens after both values are put, so they are in the map that signParams
        // receives.
        NetworkingHelper.getInstance().signParams(params, "purchases/braintree");

        AndroidNetworking.post(EnvironmentHelper.getInstance().getApiUrl() + "purchases/braintree")
                .addQueryParameter(params)
                .setTag(StoreActivity.this)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponseAndParsed(new TypeToken<ResourcesPayment>() {
                }, apiCallback);
    }

    /**
     * Adapts the networking callback to an ActivityCallback and drops the raw OkHttp response.
     */
    public void postPaymentBraintree(String paymentId, String paymentMethodNonce, ActivityCallback<BaseApiResponse> activityCallback) {
        postPaymentBraintreeRequest(paymentId, paymentMethodNonce, new ApiCallback<BaseApiResponse>() {

            @Override
            public void onSuccess(okhttp3.Response response, BaseApiResponse resourcesPayment) {
                activityCallback.onResponse(resourcesPayment);
            }

            @Override
            public void onFailed(Error anError, BaseApiResponse resourcesPayment) {
                activityCallback.onError(anError);
            }
        });
    }

    /**
     * Binds items to rows. SPG rows use the server's name, description and price string, and
     * in-app rows use the store title, details and split price.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout;
            public AppCompatTextView mNomPack, mDetailsPack, mPricePack;
            public ImageView mImgPack;

            public MyViewHolder(View view) {
                super(view);
                mainLayout = view.findViewById(R.id.main_layout);
                mNomPack = view.findViewById(R.id.title_center);
                mDetailsPack = view.findViewById(R.id.subtitle_center);
                mPricePack = view.findViewById(R.id.price_center);
                mImgPack = view.findViewById(R.id.img_center);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_product_base, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            // Price example for SPG: price "4.99" becomes "4,99" and splits into "4" and "99".
            // With a "€" symbol that gives "4€99", and its last two characters are superscripted
            // at 11sp. The symbol comes from the app locale.
            if (paymentType == PaymentType.SPG) {
                holder.mNomPack.setText(items.get(position).getName());
                holder.mDetailsPack.setText(items.get(position).getDescription());
                SpannableString priceStyle = new SpannableString("");
                try {
                    Currency currency = Currency.getInstance(items.get(position).getCurrencyCode());
                    String currencySymbol = currency.getSymbol(new Locale(DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).appLocale));
                    String stringPrice = items.get(position).getPrice().replace(".", ",");
                    String[] priceParts = stringPrice.split(",");
                    priceStyle = new SpannableString(priceParts[0] + currencySymbol + priceParts[1]);
                    priceStyle.setSpan(new SuperscriptSpan(), priceStyle.length() - 2, priceStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceStyle.setSpan(new AbsoluteSizeSpan(11, true), priceStyle.length() - 2, priceStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception exception) {
                    Log.i("DEBUG", "Exception " + exception.toString());
                    Currency currency = Currency.getInstance(items.get(position).getCurrencyCode());
                    priceStyle = new SpannableString(String.format("%s %s", items.get(position).getPrice(), currency.getSymbol(new Locale(DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).appLocale))));
                }
                holder.mPricePack.setText(priceStyle);
                Glide.with(StoreActivity.this.getApplicationContext()).load(items.get(position).getImg())
                        .placeholder(R.drawable.coin_10)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .fallback(R.drawable.coin_10)
                        .error(R.drawable.coin_10).into(holder.mImgPack);
            } else {
                // Keeps the title text before the first "(", so "100 credits (App)" shows "100
                // credits ".
                holder.mNomPack.setText(items.get(position).getTitle().split("\\(")[0]);
                holder.mDetailsPack.setText(items.get(position).getDetails());
                SpannableString priceStyle = new SpannableString("");
                try {
                    Currency currency = Currency.getInstance(items.get(position).getCurrency());
                    String currencySymbol = currency.getSymbol(new Locale(DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).appLocale));
                    // The last two characters of the combined string are superscripted and sized
                    // 11sp, whatever getDecimalPartPrice returns. On failure the raw store price
                    // string is shown.
                    priceStyle = new SpannableString(items.get(position).getLeftPartPrice() + currencySymbol + items.get(position).getDecimalPartPrice());
                    priceStyle.setSpan(new SuperscriptSpan(), priceStyle.length() - 2, priceStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceStyle.setSpan(new AbsoluteSizeSpan(11, true), priceStyle.length() - 2, priceStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception exception) {
                    priceStyle = new SpannableString(items.get(position).getPrice());
                }
                holder.mPricePack.setText(priceStyle);
                Glide.with(StoreActivity.this.getApplicationContext()).load(items.get(position).getImg())
                        .placeholder(R.drawable.coin_10)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .fallback(R.drawable.coin_10)
                        .error(R.drawable.coin_10).into(holder.mImgPack);
            }

            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the position given at bind time and returns early
                    // while items is null.
                    if (items == null || items.get(position) == null) return;
                    if (paymentType == PaymentType.SPG) {
                        // SPG requests a payment URL for the product id, keeps the returned
                        // payment id for the later event, and opens the sheet on that URL.
                        StoreActivity.this.getPaymentUrl(items.get(position).getId(), new ActivityCallback<ResourcesPayment>() {
                            @Override
                            public void onResponse(ResourcesPayment results) {
                                lastPaymentIds.add(results.paymentId);
                                Log.i("DEBUG", "[Payment][Button Click Product {" + items.get(position).getId() + "}] : Response => " + results.toString());
                                StoreActivity.this.showBottomSheet(items.get(position), results.url);
                            }

                            @Override
                            public void onError(Error error) {
                                Log.i("DEBUG", "[Payment][Button Click Product {" + items.get(position).getId() + "}] : Response => " + error.toString());
                            }
                        });
                    } else {
                        // In-app purchases launch a FlowPayment with the store SKU, the product id
                        // and mTransactionHandler.
                        FlowPayment flowPayment = new FlowPayment(mHelper, StoreActivity.this, StoreActivity.this, items.get(position).getStoreProductId(), items.get(position).getId(), true, mTransactionHandler);
                        flowPayment.launchPayment();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

    }

    /**
     * Returns the index of the offer whose id matches case-insensitively, or -1. The index matches
     * pager positions, because the pager adapter reads this same DataStorage list.
     */
    public int getOfferForDeepLink(String offerId) {
        for (int i = 0; i < DataStorage.getInstance().getListOffers().size(); i++) {
            Offer offer = DataStorage.getInstance().getListOffers().get(i);
            if (offer.getId().equalsIgnoreCase(offerId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first product whose id matches case-insensitively, or null. The SPG path also
     * uses it to find a product by an offer's id.
     */
    public Product getProductForDeepLink(String productId) {
        for (Product product : DataStorage.getInstance().getProducts()) {
            if (product.getId().equalsIgnoreCase(productId)) {
                return product;
            }
        }
        return null;
    }

    /**
     * A null product is ignored. Otherwise it follows the same two purchase paths as tapping a
     * row.
     */
    public void showProductForDeepLink(Product product) {
        if (product != null) {
            Log.i("DEBUG", "Product Find=" + product);
            if (paymentType == PaymentType.SPG) {
                getPaymentUrl(product.getId(), new ActivityCallback<ResourcesPayment>() {
                    @Override
                    public void onResponse(ResourcesPayment results) {
                        lastPaymentIds.add(results.paymentId);
                        Log.i("DEBUG", "[Payment][Button Click Product {" + product.getId() + "}] : Response => " + results.toString());
                        showBottomSheet(product, results.url);
                    }

                    @Override
                    public void onError(Error error) {
                        Log.i("DEBUG", "[Payment][Button Click Product {" + product.getId() + "}] : Response => " + error.toString());
                    }
                });
            } else {
                FlowPayment flowPayment = new FlowPayment(mHelper, StoreActivity.this, StoreActivity.this, product.getStoreProductId(), product.getId(), true, mTransactionHandler);
                flowPayment.launchPayment();
            }
        }
    }

    public void showOfferForDeepLink(int indexOffer) {
        // A -1 index is ignored. The jump waits 100 ms on the pager's queue, then clears the
        // carousel handler so the chosen offer stays on screen.
        if (indexOffer != -1) {
            Log.i("DEBUG", "Offer Find=" + indexOffer);
            headerViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    headerViewPager.setCurrentItem(indexOffer);
                    if (handler != null) handler.removeCallbacksAndMessages(null);
                }
            }, 100);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onPaymentNotification(OnPaymentResponse onPaymentResponse) {
        Log.i("DEBUG", "[Payment][onPaymentNotification] : " + onPaymentResponse.toString());
        Log.i("DEBUG", "[Payment][onPaymentNotification] : Contain ? " + lastPaymentIds.contains(onPaymentResponse.getId()));
        // Only events whose id is in lastPaymentIds are handled, and the id is removed first, so a
        // repeated event for it is ignored. Status 1 shows success and 2 shows an error; any other
        // status only refreshes credits and drops the id.
        if (lastPaymentIds.contains(onPaymentResponse.getId())) {
            lastPaymentIds.remove(onPaymentResponse.getId());
            TeleChat.refreshNumberOfCredit(toolbarCredits, this);
            switch (onPaymentResponse.getStatus()) {
                case 1:
                    Log.i("DEBUG", "[Payment][onPaymentNotification] : Case 1 (Success)");
                    manageBottomSheetOnPayment(PaymentStep.SUCCESS, onPaymentResponse);
                    break;
                case 2:
                    Log.i("DEBUG", "[Payment][onPaymentNotification] : Case 2 (Error)");
                    manageBottomSheetOnPayment(PaymentStep.ERROR, onPaymentResponse);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing while the activity is going away. Without an existing sheet, it creates one
     * with no product or URL for the given step. Otherwise it updates the sheet and shows it again
     * if it is not added.
     */
    void manageBottomSheetOnPayment(PaymentStep paymentStep, OnPaymentResponse onPaymentResponse) {
        if (!isDestroyed() && !isFinishing()) {
            if (bottomSheetPayment == null) {
                bottomSheetPayment = BottomSheetDialog.newInstance(null, null, paymentStep, this);
                bottomSheetPayment.onChangedView(paymentStep, onPaymentResponse);
                bottomSheetPayment.show(getSupportFragmentManager(), "ActionBottomDialog");
            } else {
                bottomSheetPayment.onChangedView(paymentStep, onPaymentResponse);
                if (!bottomSheetPayment.isAdded()) {
                    bottomSheetPayment.show(getSupportFragmentManager(), "ActionBottomDialog");
                }
            }
        }
    }


    /*
    ** Call apis
    */
    void getPaymentUrlRequest(String productId, ApiCallback<ResourcesPayment> apiCallback) {
        // GET request for a card payment URL on the given product id. The parameters are signed
        // for the same path before they are sent.
        Map<String, String> parameters = NetworkingHelper.getInstance().getCommonParameters(true);
        parameters.put("productId", productId);
        NetworkingHelper.getInstance().signParams(parameters, "purchases/credit_card_mobile");

        AndroidNetworking.get(EnvironmentHelper.getInstance().getApiUrl() + "purchases/credit_card_mobile")
                .addQueryParameter(parameters)
                .setTag(StoreActivity.this)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponseAndParsed(new TypeToken<ResourcesPayment>() {
                }, apiCallback);
    }

    /**
     * Adapts the networking callback to an ActivityCallback and drops the raw OkHttp response.
     */
    public void getPaymentUrl(String productId, ActivityCallback<ResourcesPayment> activityCallback) {
        getPaymentUrlRequest(productId, new ApiCallback<ResourcesPayment>() {

            @Override
            public void onSuccess(okhttp3.Response response, ResourcesPayment resourcesPayment) {
                activityCallback.onResponse(resourcesPayment);
            }

            @Override
            public void onFailed(Error anError, ResourcesPayment resourcesPayment) {
                activityCallback.onError(anError);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (paymentType == PaymentType.SPG) {
            // On SPG, request code 7777 passes the payment confirmation to the sheet on OK and
            // shows a toast on cancel. Any other request code with RESULT_EXTRAS_INVALID passes
            // null to the sheet.
            if (requestCode == 7777) {
                if (resultCode == Activity.RESULT_OK) {
                    PaymentConfirmation confirm =
                            data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                    bottomSheetPayment.paypalNotification(confirm);

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(StoreActivity.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == com.paypal.android.sdk.payments.PaymentActivity.RESULT_EXTRAS_INVALID) {
                bottomSheetPayment.paypalNotification(null);
            }
        } else {
            // The helper returns true when the result belongs to its purchase flow, and then
            // nothing else is done.
            if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                return;
            } else {
                // A purchase result the helper did not handle triggers another consumption pass.
                if (requestCode == FlowPayment.RC_REQUEST)
                    FlowConsumption.forceConsumptionAllConsumableOwnedProducts(mHelper, this);
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Pages come from DataStorage's offer list directly, not from the activity's offers field. The
     * carousel compares this live count with its own snapshot.
     */
    class OfferViewPagerAdapter extends PagerAdapter {

        private Context mContext;
        private LayoutInflater layoutInflater;

        public OfferViewPagerAdapter(Context context) {
            mContext = context;
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return DataStorage.getInstance().getListOffers().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, as returned by instantiateItem.
            return (view == object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final View item = layoutInflater.inflate(R.layout.viewpager_store_promo, container, false);

            Offer offer = DataStorage.getInstance().getListOffers().get(position);
            ImageView headerImage = item.findViewById(R.id.image_viewpager);

            headerImage.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(offer.getBackgroundImageURL())
                    .transition(DrawableTransitionOptions.withCrossFade(150))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .fallback(R.drawable.offers_placeholder)
                    .placeholder(R.drawable.offers_placeholder)
                    .error(R.drawable.offers_placeholder).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                    ConstraintLayout constraintLayout = item.findViewById(R.id.constraint_layout_viewpager);

                    AppCompatTextView price = item.findViewById(R.id.price);
                    AppCompatTextView timer = item.findViewById(R.id.timer);
                    timer.setVisibility(View.GONE);
                    if (offer.getPriceLabel() != null) {
                        OfferLabel priceValue = offer.getPriceLabel();

                        ConstraintSet set = new ConstraintSet();
                        set.clone(constraintLayout);
                        // Biases come from the label's coordinates; for example y = 41 gives a
                        // vertical bias of 0.5 and x = 11 a horizontal bias of 0.2.
                        set.setVerticalBias(price.getId(), priceValue.getY() / 82.0F);
                        set.setHorizontalBias(price.getId(), priceValue.getX() / 55.0F);

                        // Width is screenWidth × w / 100, so 1080 px and w = 30 give 324 px.
                        // Height is screenWidth × 0.8130081295967102 × h / 100, so 1080 px and h =
                        // 10 give 87 px after truncation.
                        set.constrainWidth(price.getId(), (int) (((double) DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * priceValue.getW()) / 100.0));
                        set.constrainMaxWidth(price.getId(), (int) (((double) DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * priceValue.getW()) / 100.0));

                        set.constrainHeight(price.getId(), (int) ((DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * 0.8130081295967102 * priceValue.getH()) / 100.0));
                        set.constrainMaxHeight(price.getId(), (int) ((DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * 0.8130081295967102 * priceValue.getH()) / 100.0));

                        set.applyTo(constraintLayout);

                        // The same limits are set on the TextView itself as well as in the
                        // constraints.
                        price.setMaxWidth((int) (((double) DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * priceValue.getW()) / 100.0));
                        price.setMaxHeight((int) ((DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * 0.8130081295967102 * priceValue.getH()) / 100.0));
                        // The in-app price uses the offer's own split price with the currency of
                        // its linked product. If that product is null, the exception leads to the
                        // fallback, which shows the offer's price string when there is one.
                        if (paymentType == PaymentType.IN_APP) {
                            try {
                                Currency currency = Currency.getInstance(offer.getProduct().getCurrencyCode());
                                String currencySymbol = currency.getSymbol(new Locale(DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).appLocale));
                                SpannableString priceStyle = new SpannableString(offer.getLeftPartPrice() + currencySymbol + offer.getDecimalPartPrice());
                                priceStyle.setSpan(new SuperscriptSpan(), priceStyle.length() - 2, priceStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                priceStyle.setSpan(new AbsoluteSizeSpan(14, true), priceStyle.length() - 2, priceStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                price.setText(priceStyle);
                            } catch (Exception exception) {
                                if (offer.getPrice() != null) {
                                    SpannableString priceStyle = new SpannableString(offer.getPrice());
                                    price.setText(priceStyle);
                                }
                            }
                        } else {
                            try {
                                Currency currency = Currency.getInstance(offer.getProduct().getCurrencyCode());
                                String currencySymbol = currency.getSymbol(new Locale(DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).appLocale));
                                String stringPrice = offer.getProduct().getPrice().replace(".", ",");
                                String[] priceParts = stringPrice.split(",");
                                // SPG example: product price "9.99" gives "   9€99" with three
                                // leading spaces, and the last two characters are superscripted at
                                // 14sp.
                                SpannableString priceStyle = new SpannableString("   " + priceParts[0] + currencySymbol + priceParts[1]);
                                priceStyle.setSpan(new SuperscriptSpan(), priceStyle.length() - 2, priceStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                priceStyle.setSpan(new AbsoluteSizeSpan(14, true), priceStyle.length() - 2, priceStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                price.setText(priceStyle);
                            } catch (Exception exception) {
                                // The fallback shows "price symbol" only when the offer has a
                                // linked product. Otherwise the label keeps its layout text.
                                if (offer.getProduct() != null) {
                                    Currency currency = Currency.getInstance(offer.getProduct().getCurrencyCode());
                                    price.setText(String.format("%s %s", offer.getProduct().getPrice(), currency.getSymbol(new Locale(DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).appLocale))));
                                }
                            }
                        }

                        price.setMaxLines(1);
                        price.setTextColor(Color.parseColor(priceValue.getColor()));
                    }

                    if (offer.getTimerLabel() != null) {
                        timer.setVisibility(View.VISIBLE);
                        OfferLabel timerValue = offer.getTimerLabel();
                        // The end time is parsed with the device's default locale.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssZZZZZ");
                        Date date = null;
                        try {
                            date = simpleDateFormat.parse(timerValue.getTime());
                        } catch (ParseException e) {
                            // An end time that can't be read shows no timer.
                            e.printStackTrace();
                            timer.setVisibility(View.GONE);
                            return false;
                        }

                        long millis = date.getTime();

                        // Runs for the time left until the end time and ticks every second. An end
                        // time already in the past gives a duration of zero or less, so the timer
                        // finishes at once and shows the expired text.
                        new CountDownTimer(millis - System.currentTimeMillis(), 1000) {

                            public void onTick(long millisUntilFinished) {
                                // Stops with the store, so it does not keep the closed screen.
                                if (isDestroyed()) {
                                    cancel();
                                    return;
                                }
                                // Example: 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725
                                // − 3720 = 5 seconds, so "01:02:05". Hours are not wrapped, so 30
                                // hours show as "30:…".
                                String hms = String.format(new Locale(DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).appLocale), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                                timer.setText(hms);
                            }

                            public void onFinish() {
                                timer.setText(getString(R.string.offer_expired));
                            }
                        }.start();

                        ConstraintSet set = new ConstraintSet();
                        set.clone(constraintLayout);
                        // Unlike the price label, both timer biases are the coordinate divided by
                        // 100.
                        set.setVerticalBias(timer.getId(), timerValue.getY() / 100.0F);
                        set.setHorizontalBias(timer.getId(), timerValue.getX() / 100.0F);

                        set.constrainWidth(timer.getId(), (int) (((double) DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * timerValue.getW()) / 100.0));
                        set.constrainMaxWidth(timer.getId(), (int) (((double) DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * timerValue.getW()) / 100.0));

                        set.constrainHeight(timer.getId(), (int) ((DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * 0.8130081295967102 * timerValue.getH()) / 100.0));
                        set.constrainMaxHeight(timer.getId(), (int) ((DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * 0.8130081295967102 * timerValue.getH()) / 100.0));

                        set.applyTo(constraintLayout);

                        timer.setMaxWidth((int) (((double) DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * timerValue.getW()) / 100.0));
                        timer.setMaxHeight((int) ((DeviceInfo.getInstance(StoreActivity.this, StoreActivity.this).screenWidth * 0.8130081295967102 * timerValue.getH()) / 100.0));
                        timer.setMaxLines(1);
                        timer.setTextColor(Color.parseColor(timerValue.getColor()));
                    }
                    return false;
                }
            })
                    .into(headerImage);

            item.setOnClickListener(view -> {
                // Consumable offers are bought like products. SPG requests a payment URL with the
                // offer id and records its payment id, then opens the sheet with the product
                // sharing the offer's id. No sheet opens when there is no such product, but the id
                // stays recorded. In-app purchases launch a FlowPayment with the offer's store
                // SKU.
                if (offer.getConsumable()) {
                    if (paymentType == PaymentType.SPG) {
                        StoreActivity.this.getPaymentUrl(offer.getId(), new ActivityCallback<ResourcesPayment>() {
                            @Override
                            public void onResponse(ResourcesPayment results) {
                                lastPaymentIds.add(results.paymentId);
                                Log.i("DEBUG", "[Payment][Button Click Offer {" + offer.getId() + "}] : Response => " + results.toString());
                                Product productForOffer = getProductForDeepLink(offer.id);
                                if (productForOffer != null) {
                                    showBottomSheet(productForOffer, results.url);
                                }
                            }

                            @Override
                            public void onError(Error error) {
                                Log.i("DEBUG", "[Payment][Button Click Offer {" + offer.getId() + "}] : Response => " + error.toString());
                            }
                        });
                    } else {
                        FlowPayment flowPayment = new FlowPayment(mHelper, StoreActivity.this, StoreActivity.this, offer.getStoreProductId(), offer.getId(), true, mTransactionHandler);
                        flowPayment.launchPayment();
                    }
                } else {
                    // Other offers run their deep link, and only when the URL is not empty.
                    if (!TextUtils.isEmpty(offer.getDeeplinkUrl())) {
                        DeepLinkManager.getInstance().setLastDeepLinkUri(Uri.parse(offer.getDeeplinkUrl()));
                        DeepLinkManager.getInstance().executeLastDeepLink();
                    }
                }
            });

            // The view is added to the pager and returned as its key, which matches
            // isViewFromObject.
            container.addView(item);
            return item;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added.
            container.removeView((View) object);
        }
    }

}
