package fr.belvoto.telechat.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.vending.billing.PlayBillingStandIn;

import fr.belvoto.TestSupport;
import fr.belvoto.telechat.R;
import fr.belvoto.telechat.events.OnRefreshCredits;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The store, in both payment types, against the API stand-in and the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StoreActivityTest {

    private static StoreActivity open(Intent intent) {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        RecyclerView list = store.findViewById(R.id.store_list_store);
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        return store;
    }

    private static String row(StoreActivity store, int position, int id) {
        RecyclerView list = store.findViewById(R.id.store_list_store);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void spgListWithServerPricesAndCredits() {
        TestSupport.signIn("token-spg");
        StoreActivity store = open(null);
        assertEquals("10 crédits", row(store, 0, R.id.title_center));
        assertEquals("4€99", row(store, 0, R.id.price_center));
        assertEquals("19€99", row(store, 2, R.id.price_center));
        assertEquals(2, ((ViewPager) store.findViewById(R.id.store_viewpager)).getAdapter().getCount());

        TextView credits = store.findViewById(R.id.toolbar_credits);
        int refreshed = TestSupport.signIn("token-inapp").getCredits();
        EventBus.getDefault().post(new OnRefreshCredits());
        assertTrue(TestSupport.waitFor(() -> credits.getText().toString().equals(refreshed + " crédits")));
    }

    @Test
    public void inAppListWithStoreDetails() {
        TestSupport.signIn("token-inapp");
        TestSupport.registerPlayBilling();
        StoreActivity store = open(null);
        assertEquals("25 crédits ", row(store, 1, R.id.title_center));
        assertEquals("25 crédits de voyance par chat", row(store, 1, R.id.subtitle_center));
        assertEquals("9€99", row(store, 1, R.id.price_center));
    }

    @Test
    public void chatProductWithoutStoreDetailsClosesTheStore() {
        TestSupport.signIn("token-inapp");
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
        StoreActivity store = open(new Intent().putExtra("products", "P2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertTrue(TestSupport.waitFor(() -> store.bottomSheetPayment != null));
        assertEquals(1, store.lastPaymentIds.size());
    }
}
