package com.alnoro.jallator;

import static com.alnoro.jallator.workflow.pages.edit.EditorActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.utilities.networking.PromoCodeController;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.NotificationAlert;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The launch overlay, pushes and deep links from the program's start (StartActivity, or the message / Intent the host hands it), with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    @Before
    public void setUp() throws Exception {
        // Launchers are closed and leftover receivers dropped before anything else, while no
        // screen of this test exists yet.
        closeStarted();
        dropStaleReceivers();
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        Account.logoutByUser();
        // The app's singletons outlive a test: start each one without links, promos or overlays.
        DeepLinkManager.sharedController().clearAll();
        DeepLinkManager.sharedController().clearAttribution();
        PromoOverlayManager.getInstance().clearPromoOverlay();
        PromoCodeController.sharedController().clear();
    }

    /** Lets the stand-in answer and the answers reach the main thread. */
    public static void idle() throws InterruptedException {
        // 15 rounds of 40 ms real sleep plus 100 ms of looper time: about 0.6 s of wall time and
        // 1.5 s of main-thread clock per call.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Static, so it is shared by every test and test class that calls start; closeStarted empties
     * it.
     */
    private static final List<ActivityController<StartActivity>> launched = new ArrayList<>();

    /** The launcher started as the host starts it (terms accepted, welcome seen, country known). */
    static StartActivity start(Intent intent) throws InterruptedException {
        AppPreferences.instance().putBoolean("welcome_done", true);
        AppPreferences.instance().putBoolean("license_accepted", true);
        // The current country and language are saved back through onLocaleSaved, so the launcher
        // finds them already chosen.
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        // The controller is kept so closeStarted can end the launcher and a test can recreate it.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        launched.add(controller);
        idle();
        return controller.get();
    }

    /** Closes the launchers a test started (their receivers would hear the next test's broadcasts). */
    static void closeStarted() {
        for (ActivityController<StartActivity> c : launched) {
            // Driven through pause and stop before destroy, in lifecycle order; the list is then
            // cleared so a later call does not end them twice.
            c.pause().stop().destroy();
        }
        launched.clear();
    }

    /**
     * Screens that earlier test classes left resumed keep their receivers on the process-wide LocalBroadcastManager
     * (a left-open launcher would take the promo broadcast): no screen of this test exists yet, so all are stale.
     */
    @SuppressWarnings("unchecked")
    static void dropStaleReceivers() throws Exception {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // mReceivers is a private field of LocalBroadcastManager, so it is read by reflection; its
        // keys are copied first because unregisterReceiver removes entries from that same map,
        // which would break iteration over it.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        for (BroadcastReceiver r : new ArrayList<>(((Map<BroadcastReceiver, ?>) receivers.get(lbm)).keySet())) {
            lbm.unregisterReceiver(r);
        }
    }

    @After
    public void tearDown() {
        closeStarted();
    }

    /** Waits for the app to start a screen of this class (screens started before it are passed over). */
    public static Intent started(Class<?> screen) throws InterruptedException {
        // Each round drains the whole queue of started Intents, and Intents for other screens are
        // consumed and lost. After 20 rounds with idle between them the test fails; the return
        // after fail is never reached but the compiler needs it.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 20; round++) {
            for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    return i;
                }
            }
            idle();
        }
        fail(screen.getSimpleName() + " was not started");
        return null;
    }

    /** Taps the item of this title on the screen's action bar, as the customer does (the item's own id reaches the screen). */
    public static void tapBarItem(com.alnoro.wrenda.commonlibrary.base.BaseActivity screen, int title) {
        // Pending main-thread tasks run first, so the menu is read as it stands after them.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu bar = screen.getToolbar().getMenu();
        for (int i = 0; i < bar.size(); i++) {
            // contentEquals compares the resolved title string with the item's CharSequence title
            // by content.
            if (screen.getString(title).contentEquals(bar.getItem(i).getTitle())) {
                // performIdentifierAction dispatches the item's id as a tap does, with no flags.
                bar.performIdentifierAction(bar.getItem(i).getItemId(), 0);
                return;
            }
        }
        fail(screen.getString(title) + " is not on the bar");
    }

    /** The first record the stand-in kept under a method whose key has the value. */
    static JSONObject kept(String method, String key, String value) throws Exception {
        // Matches by optString, so a record missing the key reads as "" and matches only an empty
        // value; up to 20 idle rounds are given for the record to arrive.
        for (int i = 0; i < 20; i++) {
            for (JSONObject r : BackendStandIn.store().kept(method)) {
                if (value.equals(r.optString(key))) {
                    return r;
                }
            }
            idle();
        }
        fail("stand-in got no " + method + " with " + key + "=" + value);
        return null;
    }

    @Test
    public void launchOverlayIsShownOnceAndItsLinkOpensThePicker() throws Exception {
        StartActivity a = start(new Intent());
        Dialog overlay = null;
        // Up to 20 rounds look for a PromoOverlayDialog still showing and owned by this launcher;
        // dialogs of other activities are ignored.
        for (int i = 0; i < 20 && overlay == null; i++) {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof PromoOverlayDialog && d.isShowing() && d.getOwnerActivity() == a) {
                    overlay = d;
                }
            }
            idle();
        }
        assertNotNull(overlay);
        String promo = PromoOverlayManager.getInstance().getPromo();
        kept("promo_overlay_displayed", "promo", promo);

        // Asking again adds no dialog, which is what keeps the overlay to a single showing.
        int shown = ShadowDialog.getShownDialogs().size();
        PromoOverlayManager.getInstance().maybeShowPromo(a);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        WebView page = overlay.findViewById(R.id.fragment_webview_web);
        // The overlay's link is handed straight to its WebViewClient, as the page would hand it;
        // jump=select_photo is expected to start SelectPhotoActivity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fptilesapp://open?jump=select_photo");
        idle();
        started(com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity.class);
        // Its close button shows and, tapped as a finger taps it, closes it.
        android.view.View close = overlay.findViewById(R.id.image_close);
        // A non-zero size shows the button was laid out; tap then sends touches through the
        // dialog's decor view.
        assertTrue(close.getWidth() > 0 && close.getHeight() > 0);
        tap(overlay.getWindow().getDecorView(), close);
        assertFalse(overlay.isShowing());
    }

    @Test
    public void pushIsNotifiedAndItsTapOpensTheMessage() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Your tiles have shipped");
        data.put("msg_id", "m34");
        data.put("task_id", "t34");
        data.put("msg_title", "Order update");
        // With the app marked as in background, the push is expected to be posted as a
        // notification under id 999.
        PurpleRainApp.inBackground = true;
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(999);
        assertEquals("Order update", shown.extras.getString(Notification.EXTRA_TITLE));
        // The tap target is the launcher carrying the message id, so the return below goes through
        // start with that Intent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m34", tap.getStringExtra("msgid_from_notification"));

        // The backend hands its last push again at launch until the app confirms it.
        BackendStandIn.store().device(ServerUrls.getInstallID()).lastPush = new JSONObject(data);
        PurpleRainApp.inBackground = false;
        start(tap);
        assertEquals("Your tiles have shipped", started(NotificationAlert.class).getStringExtra("notification_info"));
        assertTrue(NotificationController.sharedController().findNotification("m34").applied);
        assertEquals("NOTIFICATION_CENTER", kept("site.push_notification_echo", "task_id", "t34").getString("response_via"));
        assertNull(BackendStandIn.store().device(ServerUrls.getInstallID()).lastPush);
    }

    @Test
    public void pushWhoseImageFailsToLoadIsNotifiedWithoutIt() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Your tiles have shipped");
        data.put("mc", new JSONObject().put("img_url", BackendStandIn.baseUrl() + "/deals/gone.png").toString());
        PurpleRainApp.inBackground = true;
        Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        idle();
        // The flag is static, so it is set back before the check and the next test.
        PurpleRainApp.inBackground = false;

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Your tiles have shipped", shadowOf(nm).getNotification(999).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void deepLinkOpensItsJumpTargetAndPricesItsPromo() throws Exception {
        String link = "fptilesapp://open?jump=signin&promo=FIRST15";
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The signin jump is expected to open SigninActivity with SelectPage 1.
        assertEquals(1, started(SigninActivity.class).getIntExtra("SelectPage", -1));
        // Turned, the screen is made again with the same Intent: the link is not opened a second time.
        launched.get(0).recreate();
        idle();
        // Every started Intent left after recreation is drained, and none may be the sign-in
        // screen.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null; i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            assertFalse(i.getComponent() != null && SigninActivity.class.getName().equals(i.getComponent().getClassName()));
        }
        // The link's promo stays held, and its open is tracked with the full link.
        assertEquals("FIRST15", DeepLinkManager.sharedController().getPromoCode());
        assertNotNull(kept("site.track_events", "deeplink", link));
        // The price table is asked again with the link's promo: 15 % off the 11.00 tile.
        for (int i = 0; i < 20 && Price.getInstance().getUnitPrice("PREMIUM") == 0; i++) {
            idle();
        }
        assertEquals(11.00f, Price.getInstance().getUnitPriceNoCode("PREMIUM"), 0.001f);
        // Worked: 11.00 × (1 − 0.15) = 9.35, while the price without a code stays 11.00.
        assertEquals(9.35f, Price.getInstance().getUnitPrice("PREMIUM"), 0.001f);
    }
}
