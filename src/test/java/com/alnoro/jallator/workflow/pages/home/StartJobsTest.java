package com.alnoro.jallator.workflow.pages.home;

import static com.alnoro.jallator.PlatformJobsTest.idle;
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
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J01, J02, J22, J24, J27, J36 from the program's start (StartActivity), with the backend stand-in. */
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
    private static StartActivity startReturning() throws InterruptedException {
        AppPreferences.instance().putBoolean("welcome_done", true);
        AppPreferences.instance().putBoolean("license_accepted", true);
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        return a;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void j01_firstLaunchShowsWelcomeAsksForTermsAndOpensHome() throws Exception {
        AppPreferences.instance().remove("welcome_done");
        AppPreferences.instance().remove("license_accepted");
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity a = c.get();
        Intent welcome = shadowOf(a).getNextStartedActivity();
        assertEquals(WelcomeViewController.class.getName(), welcome.getComponent().getClassName());
        assertTrue(StartActivity.suppressStopEvents);
        shadowOf(a).receiveResult(welcome, Activity.RESULT_OK, null);
        c.pause().resume();
        idle();

        DialogFragment terms = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("privacy");
        assertNotNull(terms);
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.instance().getBoolean("license_accepted", false));

        assertTrue(a.getHomeFragment().isAdded());
        assertTrue(a.isAtHomePage());
        // The country came from the stand-in (site.get_region) and the launch request registered the device.
        assertFalse(LocaleManager.sharedManager().getSavedCountryCode().isEmpty());
        assertTrue(BackendStandIn.store().device(AppContext.getInstallId()).launches >= 1);
    }

    @Test
    public void j02_savedOrderOffersContinueOrStartOverAndStartOverDiscardsIt() throws Exception {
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

        StartActivity a = startReturning();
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
    public void j22_contactSupportSendsTheFeedbackForm() throws Exception {
        StartActivity a = startReturning();
        a.openFeedback();
        FeedbackInitScreenActivity init = open(shadowOf(a).getNextStartedActivity(), FeedbackInitScreenActivity.class);
        idle();
        // Rows: live chat, divider, e-mail.
        ((ViewGroup) init.findViewById(R.id.list_container)).getChildAt(2).performClick();
        FeedbackQuestionActivity form = open(shadowOf(init).getNextStartedActivity(), FeedbackQuestionActivity.class);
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
    public void j24_settingsChangeTheCountryAndReturnHome() throws Exception {
        StartActivity a = startReturning();
        String before = LocaleManager.sharedManager().getCurrentCountry().getCode();
        a.showSettings();
        idle();
        Spinner countries = find(a.findViewById(R.id.start_content), Spinner.class);
        assertNotNull(countries);
        countries.setSelection(countries.getSelectedItemPosition() == 0 ? 1 : 0);
        a.getSupportFragmentManager().findFragmentById(R.id.start_content).onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        idle();

        assertNotEquals(before, LocaleManager.sharedManager().getCurrentCountry().getCode());
        assertTrue(a.isAtHomePage());
    }

    @Test
    public void j27_sweepstakesShowInTheDrawerAmongTheServerItems() throws Exception {
        AppPreferences.instance().putString("drawer_list",
                "[{\"id\":\"home\",\"text\":\"Home\"},{\"id\":\"pb\",\"text\":\"Photo books\",\"target_url\":\"https://example.com/pb\"}]");
        // A signed-in user whose saved account carries the sweepstakes.
        Account.saveAccountInfo(new JSONObject("{\"has_sweepstakes\":1,\"sweepstakes_banner\":\"\",\"sweepstakes\":"
                + "[{\"name\":\"pb\",\"link\":\"https://example.com/pb\",\"need_show\":1}]}"));
        StartActivity a = startReturning();

        List<String> rows = new ArrayList<>();
        android.widget.ListView drawer = a.findViewById(R.id.start_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof com.alnoro.jallator.info.DeveloperPreferences.DrawerItem) {
                rows.add(((com.alnoro.jallator.info.DeveloperPreferences.DrawerItem) item).getId());
            }
        }
        assertEquals(List.of("home", "SweepstakesDrawer"), rows);
    }

    @Test
    public void j36_developerMenuSwitchesTheServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        StartActivity a = startReturning();
        a.openDeveloperMenu();
        Intent menu = shadowOf(a).getNextStartedActivity();
        ServerDevelopModeActivity dev = open(menu, ServerDevelopModeActivity.class);
        List<SwitchCompat> switches = new ArrayList<>();
        collectSwitches(dev.findViewById(R.id.develop_item), switches);
        // Server rows: STAGE, PRE, LIVE, PATCH, CUSTOM.
        switches.get(1).setChecked(true);
        dev.onOptionsItemSelected(new RoboMenuItem(0));

        assertEquals(Preference.SERVER_KIND.PRE, Preference.serverKind());
        assertEquals(com.alnoro.wrenda.commonlibrary.model.ServerKind.PRE, AppContext.getServerKind());
        assertEquals(112, shadowOf(dev).getResultCode());
        assertTrue(dev.isFinishing());
    }

    private static void collectSwitches(View v, List<SwitchCompat> out) {
        if (v instanceof SwitchCompat) {
            out.add((SwitchCompat) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectSwitches(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
