package com.alnoro.jallator.workflow.pages.home;

import static com.alnoro.jallator.PlatformJobsTest.idle;
import static com.alnoro.jallator.PlatformJobsTest.started;
import static com.alnoro.jallator.workflow.pages.edit.EditorActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.analytics.ConnectivityChecker;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.home.view.SweepstakesDrawerView;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.LocaleManager.Country;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** First launch, the saved order, support, settings, sweepstakes and the developer menu from the program's start (StartActivity), with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startAndPointApp();
        // The app's singletons outlive a test: signed out, a cart of this test's app, and no promo
        // overlay that an earlier test's launcher left up (it would hold Get Started back).
        Account.logoutByUser();
        Cart.getInstance().resetCartState();
        java.lang.reflect.Field overlay = PromoOverlayManager.class.getDeclaredField("overlayDialog");
        overlay.setAccessible(true);
        overlay.set(null, null);
    }

    /** Lets the stand-in answer and the answers reach the main thread. */

    /** A returning user: welcome seen, terms accepted, country known. */
    private static ActivityController<StartActivity> startReturning() throws InterruptedException {
        AppPreferences.instance().putBoolean("welcome_done", true);
        AppPreferences.instance().putBoolean("license_accepted", true);
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        idle();
        return c;
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void firstLaunchShowsWelcomeAsksForTermsAndOpensHome() throws Exception {
        AppPreferences.instance().remove("welcome_done");
        AppPreferences.instance().remove("license_accepted");
        // The store outlives an earlier test's app, whose saved version would make this launch a later one.
        com.alnoro.jallator.PurpleRainApp.getLastInstance().versionChecked = true;
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity a = c.get();
        Intent welcome = shadowOf(a).getNextStartedActivity();
        assertTrue(StartActivity.suppressStopEvents);
        // The welcome page has no button: Back closes it and the start goes on.
        WelcomeViewController w = open(welcome, WelcomeViewController.class);
        // Its picture fills the page.
        idle();
        assertTrue(w.findViewById(R.id.welcome_webview_detail).getHeight() > 0);
        w.onBackPressed();
        shadowOf(a).receiveResult(welcome, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        assertFalse(a.isFinishing());
        c.pause().resume();
        idle();
        // The terms question's Privacy & Terms button shows both pages with the stand-in's text; back, it asks again.
        ((AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("privacy")).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        List<WebView> pages = all(open(shadowOf(a).getNextStartedActivity(), PrivacyTermsActivity.class).getWindow().getDecorView(), WebView.class);
        assertEquals(2, pages.size());
        for (WebView page : pages) {
            java.net.URL url = new java.net.URL(shadowOf(page).getLastLoadedUrl());
            try (java.io.InputStream in = url.openStream()) {
                assertTrue(new String(in.readAllBytes()).contains(new JSONObject(BackendStandIn.data("pages.json")).getString(url.getPath())));
            }
        }
        c.pause().resume();
        idle();

        DialogFragment terms = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("privacy");
        assertNotNull(terms);
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.instance().getBoolean("license_accepted", false));

        assertTrue(a.getHomeFragment().isAdded());
        assertTrue(a.isAtHomePage());
        // A first launch in the US plays the welcome clip: the raw file the video view was given is an MP4 with a video track.
        String clip = shadowOf((android.widget.VideoView) a.findViewById(R.id.video_view)).getVideoPath();
        try (java.io.InputStream in = a.getResources().openRawResource(Integer.parseInt(android.net.Uri.parse(clip).getLastPathSegment()))) {
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1).matches("(?s)....ftyp.*stsd.{12}(avc1|mp4v).*"));
        }
        // The country came from the stand-in (site.get_region) and the launch request registered the device.
        assertFalse(LocaleManager.sharedManager().getSavedCountryCode().isEmpty());
        assertTrue(BackendStandIn.store().device(AppContext.getInstallId()).launches >= 1);
    }

    @Test
    public void savedOrderOffersContinueOrStartOverAndStartOverDiscardsIt() throws Exception {
        Photo photo = new Photo();
        photo.id = "resume1";
        photo.from = Source.Local;
        photo.path = "file:///sdcard/DCIM/resume1.jpg";
        photo.width = 3000;
        photo.height = 2000;
        photo.size = "1000";
        TileProjectManager.getInstance().getCurrentProject().addPhoto(photo.path, null, photo.path, photo, true);
        String cartId = Cart.getInstance().getCartGuid();
        assertEquals(1, Cart.getInstance().getItemCount());

        StartActivity a = startReturning().get();
        // The launch answer may bring the promo overlay: the user closes it first.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PromoOverlayDialog && d.isShowing()) {
                d.findViewById(R.id.image_close).performClick();
            }
        }
        a.findViewById(R.id.layout_getstart).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(0, Cart.getInstance().getItemCount());
        assertNotEquals(cartId, Cart.getInstance().getCartGuid());
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFileStreamPath("CartItems"), cartId).list((d, n) -> n.endsWith(".psl")).length);
        assertTrue(BackendStandIn.store().kept("cart_start_over").stream().anyMatch(r -> cartId.equals(r.optString("cart_id"))));
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void contactSupportSendsTheFeedbackForm() throws Exception {
        StartActivity a = startReturning().get();
        // The help sheet of the start's help menu: every row has its label.
        a.onOptionsItemSelected(new RoboMenuItem(10001));
        idle();
        View sheet = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tag")).getView();
        for (int id : new int[]{R.id.live_help, R.id.faqs, R.id.product_info, R.id.tvQuickTutorial, R.id.cancel}) {
            assertFalse(((TextView) sheet.findViewById(id)).getText().toString().isEmpty());
        }
        sheet.findViewById(R.id.cancel).performClick();
        a.openFeedback();
        FeedbackInitScreenActivity init = open(shadowOf(a).getNextStartedActivity(), FeedbackInitScreenActivity.class);
        idle();
        // Rows: live chat, divider, e-mail.
        ((ViewGroup) init.findViewById(R.id.list_container)).getChildAt(2).performClick();
        FeedbackQuestionActivity form = open(shadowOf(init).getNextStartedActivity(), FeedbackQuestionActivity.class);
        // Its attach button, tapped as a finger taps it, opens the photo chooser; the tip and each field are labelled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // As on a phone, the public folders (DCIM) lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        tap(form.getWindow().getDecorView(), form.findViewById(R.id.contactUsCamera));
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertTrue(chooser != null && Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The camera beside the gallery writes through a content URI the app grants (a file URI may not leave the app).
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", ((android.net.Uri) camera.getParcelableExtra("output")).getScheme());
        // Where the chooser can't start, the user is told so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(form.getWindow().getDecorView(), form.findViewById(R.id.contactUsCamera));
        android.app.Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.error_message_generic), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals(form.getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT), ((TextView) form.findViewById(R.id.camera_image_tip)).getText().toString());
        assertEquals(form.getString(R.string.address_first_name), String.valueOf(((EditText) form.findViewById(R.id.feedbackquesion_name)).getHint()));
        assertEquals(form.getString(R.string.TXT_EMAIL), String.valueOf(((EditText) form.findViewById(R.id.feedbackquestion_email)).getHint()));
        assertEquals(form.getString(R.string.TXT_FEEDBACKQUESTION_NEED_HELP), String.valueOf(((EditText) form.findViewById(R.id.feedbackquestion_help_info)).getHint()));
        ((EditText) form.findViewById(R.id.feedbackquesion_name)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.feedbackquestion_email)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.feedbackquestion_help_info)).setText("My tiles arrived bent");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        idle();

        List<JSONObject> tickets = BackendStandIn.store().kept("feedback");
        assertEquals(1, tickets.size());
        assertEquals("ann@example.com", tickets.get(0).getString("email"));
        assertEquals("My tiles arrived bent", tickets.get(0).getString("desc"));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void settingsChangeCountryAndLanguageListSourcesAndShowAbout() throws Exception {
        StartActivity a = startReturning().get();
        Country before = LocaleManager.sharedManager().getCurrentCountry();
        Locale beforeLocale = before.getCurrentLocale();
        a.showSettings();
        idle();
        ListView list = a.findViewById(R.id.about_list);
        // The launch answer's photo sources each have a sign-out row.
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        assertTrue(rows.containsAll(List.of(R.array.settings_facebook, R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_onedrive)));
        // Its legal rows open the privacy and terms pages, which the stand-in serves.
        for (int legal : new int[]{R.array.settings_privacy_policy, R.array.settings_terms_use}) {
            ((View) list.getAdapter().getView(rows.indexOf(legal), null, list).findViewById(R.id.item_header).getParent()).performClick();
            String url = started(WebViewActivity.class).getStringExtra("WebData");
            assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
        }
        // Belgium, then French on the language row that Belgium brings, then Done (a screen tall
        // enough to show every row, so each layout pass binds them all).
        all(list, Spinner.class).get(0).setSelection(LocaleManager.sharedManager().getCountries().indexOf(Country.COUNTRY_BE));
        idle();
        all(list, Spinner.class).get(1).setSelection(Country.COUNTRY_BE.getLocales().indexOf(LocaleManager.belgiumFrenchLocale));
        idle();
        a.getSupportFragmentManager().findFragmentById(R.id.start_content).onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        idle();

        assertEquals("BE", LocaleManager.sharedManager().getCurrentCountry().getCode());
        assertEquals("fr", LocaleManager.sharedManager().getCurrentLanguage());
        assertTrue(a.isAtHomePage());
        a.showAbout();
        idle();
        // The version row shows the manifest's version name; the requests' client id (_app) ends with it too.
        View version = ((ListView) a.findViewById(R.id.about_list)).getChildAt(2);
        assertEquals("1.0", ((TextView) version.findViewById(R.id.item_body)).getText().toString());
        assertTrue(BackendStandIn.store().kept("requests").stream().noneMatch(r -> r.optJSONObject("params").optString("_app").endsWith("-null")));
        LocaleManager.sharedManager().setCountry(before, beforeLocale);
    }

    @Test
    public void sweepstakesShowInTheDrawerAmongTheServerItemsAndCountAnImpression() throws Exception {
        // Signed out, the drawer has no sweepstakes. A customer signs in while the app runs (the sign-in
        // screen over the start): its account answer carries the sweepstakes, the launch answer the drawer items.
        ActivityController<StartActivity> c = startReturning();
        StartActivity a = c.get();
        assertFalse(drawerIds(a).contains("SweepstakesDrawer"));
        BackendStandIn.store().createAccount("sweep@example.com", "secret1", "Ann", "Lee");
        c.pause();
        Account.tryLogin("sweep@example.com", "secret1", null);
        idle();
        c.resume();
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();

        assertEquals(List.of("orders", "SweepstakesDrawer", "developer"), drawerIds(a));
        SweepstakesDrawerView sweepstakes = all(a.findViewById(R.id.start_drawer_list), SweepstakesDrawerView.class).get(0);
        assertTrue(BackendStandIn.store().kept("site.track_events").stream()
                .anyMatch(r -> "enter_screen".equals(r.optString("event")) && "drawer_sweepstakes".equals(r.optString("screen_id"))));
        // Their info button opens their page, served by the stand-in.
        all(sweepstakes, ImageView.class).stream().filter(View::hasOnClickListeners).findFirst().get().performClick();
        WebView page = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        try (java.io.InputStream in = new java.net.URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains(new JSONObject(BackendStandIn.data("sweepstakes.json")).getJSONObject("info_page").getString("title")));
        }
        // The page can't be cancelled: its close button, tapped as a finger taps it, closes it.
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        idle();
        tap(info.getWindow().getDecorView(), info.findViewById(R.id.image_close));
        assertFalse(info.isShowing());
    }

    @Test
    public void networkErrorDialogClosedWithBackShowsAgainOnTheNextError() throws Exception {
        StartActivity a = startReturning().get();
        shadowOf((android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ConnectivityChecker.checkNetworkAvailableAndAlert(a));
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        first.onBackPressed();
        idle();
        assertFalse(ConnectivityChecker.checkNetworkAvailableAndAlert(a));
        android.app.Dialog second = ShadowDialog.getLatestDialog();
        assertNotEquals(first, second);
        assertTrue(second.isShowing());
        second.dismiss();
        idle();
    }

    @Test
    public void developerMenuSwitchesTheServerAndTheDebugLog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<StartActivity> c = startReturning();
        StartActivity a = c.get();
        // The debug build's drawer has the Developer row.
        int row = 6 + drawerIds(a).indexOf("developer");
        ListView drawer = a.findViewById(R.id.start_drawer_list);
        drawer.performItemClick(null, row, row);
        Intent menu = shadowOf(a).getNextStartedActivity();
        ServerDevelopModeActivity dev = open(menu, ServerDevelopModeActivity.class);
        List<SwitchCompat> switches = all(dev.findViewById(R.id.develop_item), SwitchCompat.class);
        // Server rows: STAGE, PRE, LIVE, PATCH, CUSTOM; then 4 UUID rows, 2 Google Drive rows, Debug Log.
        switches.get(1).setChecked(true);
        switches.get(11).setChecked(true);
        dev.onOptionsItemSelected(new RoboMenuItem(0));

        assertEquals(Preference.SERVER_KIND.PRE, Preference.serverKind());
        assertEquals(com.alnoro.wrenda.commonlibrary.model.ServerKind.PRE, AppContext.getServerKind());
        assertEquals(112, shadowOf(dev).getResultCode());
        assertTrue(dev.isFinishing());
        // Back on the home screen, the debug log shows.
        c.pause().resume();
        assertEquals(View.VISIBLE, a.findViewById(R.id.debuglogLayout).getVisibility());
        // The switch and the log's observer (this screen's view) are statics: later tests start without them.
        ScreenLog.debugEnabled = false;
        ScreenLog.addScreenLogObserver(null);
    }

    @Test
    public void promoOverlayScreenWithoutAPromoPageCloses() {
        PromoOverlayManager.getInstance().clearPromoOverlay();
        WelcomeOverlayDialogActivity overlay = Robolectric.buildActivity(WelcomeOverlayDialogActivity.class).setup().get();
        assertTrue(overlay.isFinishing());
    }

    /** The ids of the drawer's rows that come from the server list (after the app's own pages). */
    private static List<String> drawerIds(StartActivity a) {
        List<String> ids = new ArrayList<>();
        ListView drawer = a.findViewById(R.id.start_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i) instanceof DeveloperPreferences.DrawerItem) {
                ids.add(((DeveloperPreferences.DrawerItem) drawer.getAdapter().getItem(i)).getId());
            }
        }
        return ids;
    }

    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }
}
