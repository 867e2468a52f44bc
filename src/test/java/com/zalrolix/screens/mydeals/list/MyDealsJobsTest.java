package com.zalrolix.screens.mydeals.list;

import static com.alnoro.jallator.PlatformJobsTest.tapBarItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.upsell.LoadingActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.CanvasFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Locale;

/** The My Deals list as the program opens it from a My Deals link, filled from the backend stand-in, and each deal opened (the list after a first order: DealProductJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class MyDealsJobsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        // no deals flow of an earlier order in this process waits for the list
        com.zalrolix.DealsManager.getInstance().resetAll();
    }

    /**
     * Each of the 15 rounds sleeps 40 ms of real time, so work on other threads can finish, then
     * advances the main looper by 600 ms to run posted and delayed tasks. That is about 0.6 s of
     * real time and 9 s of looper time per call.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    /**
     * Checks the queue of started activities up to 10 times, with an idle between checks, and
     * returns the first intent whose component is one of the given classes. Other intents it reads
     * are dropped from the queue.
     */
    static Intent started(Class<?>... screens) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 10; round++) {
            for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
                for (Class<?> screen : screens) {
                    // Intents without an explicit component are skipped.
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                        return i;
                    }
                }
            }
            idle();
        }
        // fail throws, so the null return is never reached; the message names only the first class
        // asked for.
        fail(screens[0].getSimpleName() + " was not started");
        return null;
    }

    @Test
    public void dealsListFromTheStandInOpensADeal() throws Exception {
        // A signed-in customer who has been through the welcome opens the app from a My Deals link.
        AppPreferences.instance().putBoolean("welcome_done", true);
        AppPreferences.instance().putBoolean("license_accepted", true);
        // Keeps the current country but sets the US locale, which the price checks below rely on
        // (e.g. "$12.99").
        LocaleManager.sharedManager().setCountry(LocaleManager.sharedManager().getCurrentCountry(), Locale.US);
        BackendStandIn.store().createAccount("deals@example.com", "secret1", "Ann", "Lee");
        // The callbacks do nothing; the idle that follows gives the login time to finish.
        Account.tryLogin("deals@example.com", "secret1", new Account.AccountCallback() {
            public void onSuccess(JSONObject data) {
            }

            public void onFailure(JSONObject data) {
            }
        });
        idle();
        Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("fptilesapp://open?jump=mydeals"))).setup();
        idle();
        Intent loading = started(LoadingActivity.class);
        // The deep link must reach the loading screen marked as coming from a deals deep link.
        assertEquals(UpsellManager.UpsellSource.DEALS_FROM_DEEPLINK, loading.getSerializableExtra("PARAM_FROM"));
        // Waits up to 20 idles for the developer preferences before building the loading screen.
        for (int i = 0; i < 20 && !DeveloperPreferences.isReady(); i++) {
            idle();
        }
        Robolectric.buildActivity(LoadingActivity.class, loading).setup();
        idle();

        // The list shows the stand-in's offers the catalog sells, in their order, priced from the catalog.
        org.robolectric.android.controller.ActivityController<MyDealsListActivity> shownList = Robolectric.buildActivity(MyDealsListActivity.class, started(MyDealsListActivity.class)).setup();
        MyDealsListActivity list = shownList.get();
        idle();
        RecyclerView rows = list.findViewById(R.id.deals_list);
        // A RecyclerView creates view holders only for rows that a layout pass places, so it is
        // measured and laid out by hand. Without this, findViewHolderForAdapterPosition returns
        // null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 5000);
        assertEquals(13, rows.getAdapter().getItemCount());
        String[] titles = {"Photo Frame", "Gallery Canvas", "Photo Mug"};
        String[] prices = {"$12.99", "$29.99", "$14.99"};
        for (int i = 0; i < titles.length; i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title_text)).getText().toString());
            assertEquals(prices[i], ((TextView) row.findViewById(R.id.detail_text)).getText().toString());
        }
        // The second row (canvas) shows its shipping perk in the price field.
        assertEquals("Free shipping", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.price_text)).getText().toString());

        // Tapping the canvas opens its product page and tells the backend which deal was chosen.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent designer = started(MDUpsellActivity.class);
        assertTrue(designer.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false));
        // The click sets the manager's current offer, whose first product is the canvas.
        assertEquals("canvas_8x10", MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts().get(0).getSku());
        MDUpsellActivity page = Robolectric.buildActivity(MDUpsellActivity.class, designer).setup().get();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CanvasFragment);
        idle();
        JSONObject choice = null;
        // If several tracking records name the canvas, the last one is kept.
        for (JSONObject r : BackendStandIn.store().kept("prints.mydeals_tracking")) {
            if ("canvas_8x10".equals(r.optString("photobook_pcu_type"))) {
                choice = r;
            }
        }
        assertNotNull(choice);
        assertEquals("canvas_ship", choice.optString("upsell_type"));
        assertEquals("drawer", choice.optString("source"));

        // Every offer of the list opens its product page (a quantity row opens its picker).
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Cycling the list through its lifecycle brings it back to the front, as returning
            // from the product page would.
            shownList.pause().stop().restart().start().resume(); // back on the list from the page opened before
            idle();
            // A taller 9000 px pass so that rows further down have a view holder to click.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 9000);
            rows.findViewHolderForAdapterPosition(i).itemView.performClick();
            // A row may open either product page, so the class is read from the intent and built
            // by reflection.
            Intent product = started(MDUpsellActivity.class, MDUpsellTemplateActivity.class);
            androidx.fragment.app.FragmentActivity screen = (androidx.fragment.app.FragmentActivity) Robolectric
                    .buildActivity(Class.forName(product.getComponent().getClassName()).asSubclass(android.app.Activity.class), product).setup().get();
            idle();
            androidx.fragment.app.Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            // The two product pages use different container ids, so both are tried.
            shown = shown != null ? shown : screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertTrue(i + ": " + product, shown != null && shown.getView() != null);
            View quantity = shown.getView().findViewById(R.id.quantity_row);
            // Only rows whose page has a quantity row are checked for the size and count picker.
            if (quantity != null) {
                quantity.performClick();
                idle();
                assertTrue(screen.getSupportFragmentManager().findFragmentByTag("SizeAndCountPickerDialog").isAdded());
            }
        }

        // Back on the list, the bar's No thanks leaves it.
        shownList.pause().stop().restart().start().resume();
        // The bar's No thanks must finish the list.
        tapBarItem(list, R.string.no_thanks);
        assertTrue(list.isFinishing());
    }
}
