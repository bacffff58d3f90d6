/*
 * Drives StoreActivity through Robolectric on a 360 by 800 dp screen, signing in a user for each
 * payment type and checking what the product list, the offer carousel, the toolbar credits and the
 * offer timers show. open builds and sets up the activity, then waits until the list holds three
 * rows. row reads one text view of a row. refreshRefused ends the session, triggers a pull to
 * refresh and checks that both the list and the carousel end up empty. The carousel advances on
 * the main looper's clock, so the tests move that clock with idleFor and then see whether the
 * carousel has moved.
 */
package fr.belvoto.telechat.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.gson.Gson;

import fr.belvoto.TestSupport;
import fr.belvoto.telechat.R;
import fr.belvoto.telechat.events.OnRefreshCredits;
import fr.belvoto.telechat.model.Offer;
import fr.belvoto.telechat.tools.DataStorage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The store, in both payment types, against the API stand-in and the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StoreActivityTest {

    private static StoreActivity open(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        RecyclerView list = store.findViewById(R.id.store_list_store);
        // The waitFor result is not checked here. If the list never fills, the caller fails when
        // it reads its rows.
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        return store;
    }

    /**
     * position is an index among the list's laid-out children, not an adapter position.
     */
    private static String row(StoreActivity store, int position, int id) {
        RecyclerView list = store.findViewById(R.id.store_list_store);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** A pull to refresh that the API refuses (the session has ended): the list empties, and the carousel's tick comes. */
    private static void refreshRefused(StoreActivity store) throws ReflectiveOperationException {
        TestSupport.login("unknown-token");
        SwipeRefreshLayout swipe = store.findViewById(R.id.swipe_refresh_layout);
        // The listener is read from the private mListener field by reflection and called directly,
        // as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        RecyclerView list = store.findViewById(R.id.store_list_store);
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 0));
        // Moves the paused main looper 2.2 seconds ahead so that posts due in that time, such as
        // the carousel's tick, run before the adapter is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(0, ((ViewPager) store.findViewById(R.id.store_viewpager)).getAdapter().getCount());
    }

    @Test
    public void spgListWithServerPricesAndCredits() throws Exception {
        TestSupport.signIn("token-spg");
        StoreActivity store = open(null);
        assertEquals("10 crédits", row(store, 0, R.id.title_center));
        // Server prices in micros are shown with the euro sign as the separator: 4990000 becomes
        // "4€99".
        assertEquals("4€99", row(store, 0, R.id.price_center));
        assertEquals("19€99", row(store, 2, R.id.price_center));
        ViewPager pager = store.findViewById(R.id.store_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // Turning to the second page marks that offer as seen in DataStorage.
        pager.setCurrentItem(1, false);
        assertTrue(DataStorage.getInstance().getListOffers().get(1).isSeen());

        TextView credits = store.findViewById(R.id.toolbar_credits);
        // signIn with the other token returns the user whose credit count the toolbar must show
        // once OnRefreshCredits is posted. waitFor covers the asynchronous reload.
        int refreshed = TestSupport.signIn("token-inapp").getCredits();
        EventBus.getDefault().post(new OnRefreshCredits());
        assertTrue(TestSupport.waitFor(() -> credits.getText().toString().equals(refreshed + " crédits")));
        refreshRefused(store);
    }

    @Test
    public void inAppListWithStoreDetails() throws Exception {
        TestSupport.signIn("token-inapp");
        // With Play billing registered, the in-app rows show a title, a subtitle and a price. The
        // title keeps its trailing space.
        TestSupport.registerPlayBilling();
        StoreActivity store = open(null);
        assertEquals("25 crédits ", row(store, 1, R.id.title_center));
        assertEquals("25 crédits de voyance par chat", row(store, 1, R.id.subtitle_center));
        assertEquals("9€99", row(store, 1, R.id.price_center));
        refreshRefused(store);
    }

    @Test
    public void leavingTheStoreStopsItsCarousel() {
        TestSupport.signIn("token-spg");
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.store_list_store);
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 3));
        ViewPager pager = controller.get().findViewById(R.id.store_viewpager);
        // After the full teardown the carousel must not move: 2.2 seconds later the pager is still
        // on its first page.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * Builds an offer whose only label is a timer ending at the given time string, over the given
     * background picture.
     */
    private static Offer timed(String picture, String end) {
        return new Gson().fromJson("{id:'T',backgroundImageUrl:'" + picture + "',labels:[{kind:'timer',x:50,y:90,w:40,h:10,color:'#FFFFFF',time:'" + end + "'}]}", Offer.class);
    }

    @Test
    public void offerTimersCountDownToTheirEnd() {
        TestSupport.signIn("token-spg");
        StoreActivity store = open(null);
        // The background picture of an offer that has already loaded is reused for both built
        // offers.
        String picture = DataStorage.getInstance().getListOffers().get(0).getBackgroundImageURL();
        // An end at noon, then one that the format can't read: that page shows no timer.
        DataStorage.getInstance().setListOffers(Arrays.asList(timed(picture, "2030-01-01T12:0:00+0100"), timed(picture, "2030-01-01")));
        ViewPager pager = store.findViewById(R.id.store_viewpager);
        // Setting the same adapter again makes the pager drop its pages and build them from the
        // new offer list.
        pager.setAdapter(pager.getAdapter());
        TextView noon = pager.getChildAt(0).findViewById(R.id.timer);
        TextView unreadable = pager.getChildAt(1).findViewById(R.id.timer);
        assertTrue(TestSupport.waitFor(() -> noon.length() > 0 && unreadable.getVisibility() == View.GONE));
        // The first end is 12:00 at +01:00, which is the 11:00 UTC instant used below. The format
        // accepts its single-digit minutes field.
        String[] shown = noon.getText().toString().split(":");
        long left = Duration.between(Instant.now(), Instant.parse("2030-01-01T11:00:00Z")).getSeconds();
        // The timer shows hours:minutes:seconds. The total it shows must be within a minute of the
        // real time left, which allows for ticks between reading the text and computing left.
        assertTrue(noon.getText() + " left", Math.abs(Long.parseLong(shown[0]) * 3600 + Long.parseLong(shown[1]) * 60 + Long.parseLong(shown[2]) - left) < 60);
    }

    @Test
    public void chatProductWithoutStoreDetailsClosesTheStore() {
        TestSupport.signIn("token-inapp");
        // The override drops the first entry of DETAILS_LIST, so one chat product gets no store
        // details. The store then shows a SweetAlertDialog, and its confirm button finishes the
        // activity.
        TestSupport.registerPlayBilling(new PlayBillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle details = super.getSkuDetails(apiVersion, packageName, type, skus);
                details.getStringArrayList("DETAILS_LIST").remove(0);
                return details;
            }
        });
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(store.isFinishing());
    }

    @Test
    public void deepLinkedOfferStopsTheCarousel() {
        TestSupport.signIn("token-spg");
        // With an "offers" extra the carousel stays on page 0, both after the first 2.2 seconds
        // and after 8 more.
        StoreActivity store = open(new Intent().putExtra("offers", "P1"));
        ViewPager pager = store.findViewById(R.id.store_viewpager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void deepLinkedProductStartsItsPurchase() {
        TestSupport.signIn("token-spg");
        // A "products" extra makes the store open its payment bottom sheet with one id in
        // lastPaymentIds. Both fields are read directly from the activity.
        StoreActivity store = open(new Intent().putExtra("products", "P2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertTrue(TestSupport.waitFor(() -> store.bottomSheetPayment != null));
        assertEquals(1, store.lastPaymentIds.size());
    }
}
