/*
 * Runs the app from its launcher intent under Robolectric and walks through the screens it opens.
 * For each screen it prints the visible texts and saves a PNG under target/. System properties
 * pick the stored token, an optional install referrer and an optional dynamic link. Each started
 * activity is built from the intent the previous one launched, with at most six screens. NATIVE
 * graphics mode is what lets draw put real pixels into the bitmap.
 */
package fr.belvoto.voyance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import fr.belvoto.TestSupport;
import fr.belvoto.voyance.views.Splashscreen;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as the phone would, under Robolectric (the host), and prints each screen it reaches.
 * mvn test -Dtest=StartApp [-Dtoken=token-inapp] [-Dlink=https://voyance.page.link/store?offers=P1] [-Dreferrer=utm_source=mail]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startApi();
        TestSupport.registerPlayBilling();
        TestSupport.login(System.getProperty("token"));
        String referrer = System.getProperty("referrer");
        if (referrer != null && !referrer.isEmpty()) {
            // What the Play Store answers an app installed from this referrer.
            TestSupport.registerPlayReferrer(referrer);
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Splashscreen.class);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            // What Play services hands over with a dynamic link.
            SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://voyance.page.link/a", link, 0, 0L, null, null),
                    intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        }
        // Stops after six screens, or as soon as a screen opens nothing. In that case next[0]
        // stays null once waitFor gives up.
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            // Builds whatever activity the intent names. The first one is Splashscreen, and each
            // later one comes from the previous screen's started intent.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            final Intent[] next = {null};
            TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            show(screen, activity);
            intent = next[0];
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        // The latest dialog may belong to an earlier screen, so its texts are added only while it
        // is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        collect(root, texts);
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("SCREEN " + screen + ": " + activity.getClass().getName() + " " + texts);
        // The decor view is measured and laid out at a fixed 480 by 800 before drawing. Without
        // this it has no size and the bitmap stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the first screen gives target/screen-1-Splashscreen.png, and a later run
        // overwrites it.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so none of its children are
        // collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
