/*
 * Drives the photo picker under Robolectric by opening it through PhotoPicker.show from a bare
 * activity. Each test then finds the visible photo grid, waits for its albums and photos to load,
 * and taps cells by name or id. setUp grants the gallery and camera permissions, clears the
 * remembered album and writes four small JPEGs, two in a Camera album and two in a Screenshots
 * album. The teardown again clears that memory, signs the account out and resets the Google login.
 * Picks are observed through the Caller's lists. The waiting helpers repeatedly idle the main
 * looper and sleep briefly, because loads finish on other threads.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.OrderMethods;
import com.alnoro.backend.StandInServer;
import com.alnoro.backend.Store;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.GalleryAuthManager;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectItemResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GDriveSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.jallator.FreePrintSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The picker as PhotoPicker.show opens it, picking from the device gallery, from
 * OneDrive (its stand-in serves a folder of this machine) and from the own account's ordered
 * photos (the backend stand-in), signing out of OneDrive, the Drive and Dropbox sign-in calls,
 * a Drive listing that loses the connection, and the selection rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    private Application app;
    /**
     * JUnit creates a new test instance for every test method, so each test starts with a fresh
     * Caller and empty pick lists.
     */
    private final Caller caller = new Caller();

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Granting the permission up front lets the device tab list photos without a permission
        // prompt.
        shadowOf(app).grantPermissions(SelectPhotoFragment.PHOTO_PERMISSION);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Cleared here as well as after each test, so the picker opens on the album list and not
        // on an album remembered from elsewhere.
        BaseGalleryProvider.clearLatestSelectInfo();
        TestMediaStore.install();
        // Each file is added with an album id and name; the two ids give the two albums the tests
        // wait for.
        TestMediaStore.add(photo(new File(app.getFilesDir(), "dcim/beach.jpg")), "1", "Camera");
        TestMediaStore.add(photo(new File(app.getFilesDir(), "dcim/dune.jpg")), "1", "Camera");
        TestMediaStore.add(photo(new File(app.getFilesDir(), "shots/screen.jpg")), "2", "Screenshots");
        TestMediaStore.add(photo(new File(app.getFilesDir(), "shots/menu.jpg")), "2", "Screenshots");
    }

    @After
    public void forgetTheLastAlbum() {
        // The picker reopens the album used last (a static of the app), and the account outlives a test; later tests start afresh.
        BaseGalleryProvider.clearLatestSelectInfo();
        // Signing out and resetting the Google login stop the sessions made by the own-account and
        // Drive tests from reaching later tests.
        Account.logoutByUser();
        GoogleAPIProvider.resetLoginStatus();
    }

    @Test
    public void aLocalPhotoIsPickedFromItsFolderAndUnpickedAgain() {
        // The returned grid belongs to the device tab, the one shown first.
        RecyclerView grid = openPicker(SelectMode.MODE_SELECTPHOTO);
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();

        // One album per folder.
        waitFor(() -> items.getAlbumCount() == 2);
        // Tapping an album cell opens it, and the same grid then holds that album's photos.
        tap(grid, "Camera");
        waitFor(() -> items.getPhotoCount() == 2);

        // One tap picks the photo, and the Caller records it through onPhotoSelected.
        tap(grid, "dune.jpg");
        assertEquals(1, caller.picked.size());
        assertEquals(Source.Local, caller.picked.get(0).from);
        assertEquals("file://" + new File(app.getFilesDir(), "dcim/dune.jpg").getPath(), caller.picked.get(0).path);
        // The picker's bar shows the count (the caller's text for it); a long press opens the preview, whose bar shows it too.
        assertEquals("1", ((TextView) grid.getRootView().findViewById(R.id.toolbarTitle)).getText().toString());
        // Some positions have no item (hence the null check); the matching cell's long press asks
        // for the full-screen preview.
        for (int i = 0; i < items.getItemCount(); i++)
            if (items.getItem(i) != null && "dune.jpg".equals(items.getItem(i).name))
                grid.findViewHolderForAdapterPosition(i).itemView.performLongClick();
        // The preview activity is read from the application's shadow, not from the picker
        // activity's.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenPhotoBrowserActivity.class.getName(), preview.getComponent().getClassName());
        FullScreenPhotoBrowserActivity browser = Robolectric.buildActivity(FullScreenPhotoBrowserActivity.class, preview).setup().get();
        // The preview's bar uses the app's own count format string instead of the Caller's bare
        // number.
        assertEquals(app.getString(R.string.one_photo_selected_format, 1), ((TextView) browser.findViewById(R.id.toolbarTitle)).getText().toString());

        // Tapping a picked photo again deselects it and reaches onPhotoDeselected.
        tap(grid, "dune.jpg");
        assertEquals(1, caller.unpicked.size());
    }

    @Test
    public void aPhotoTheCallerRefusesIsNotPicked() {
        // getSelectResult then answers CANNOT_SELECT for every photo, so no tap may produce a
        // pick.
        caller.answer = SelectItemResult.CANNOT_SELECT;
        RecyclerView grid = openPicker(SelectMode.MODE_SELECTPHOTO);
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        waitFor(() -> items.getAlbumCount() == 2);
        tap(grid, "Screenshots");
        waitFor(() -> items.getPhotoCount() == 2);

        // The tap is refused, so onPhotoSelected is never called.
        tap(grid, "screen.jpg");
        assertTrue(caller.picked.isEmpty());
    }

    @Test
    public void aPhotoAlreadyUsedIsNotPickedAgainInNoDuplicateMode() {
        // The initial selection already holds screen.jpg's URI, in the same form the picker
        // reports for local photos.
        caller.initial.add("file://" + new File(app.getFilesDir(), "shots/screen.jpg").getPath());
        RecyclerView grid = openPicker(SelectMode.MODE_SINGLECHOICE_NODUPLICATE);
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        waitFor(() -> items.getAlbumCount() == 2);
        tap(grid, "Screenshots");
        waitFor(() -> items.getPhotoCount() == 2);

        // In the no-duplicate single-choice mode, a photo already in the initial selection cannot
        // be picked.
        tap(grid, "screen.jpg");
        assertTrue(caller.picked.isEmpty());
        tap(grid, "menu.jpg");
        // Only menu.jpg, which is not in the initial selection, is picked; the pick is awaited
        // instead of asserted at once.
        waitFor(() -> caller.picked.size() == 1);
        assertEquals("menu.jpg", caller.picked.get(0).name);
    }

    @Test
    public void theCameraAppIsGivenAContentUriForThePickersFile() throws Exception {
        // A camera app on the device.
        android.content.ComponentName camera = new android.content.ComponentName("com.example.camera", "com.example.camera.Capture");
        // The package manager gets an activity plus a filter for ACTION_IMAGE_CAPTURE with the
        // DEFAULT category, so an image-capture intent resolves to an app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter capture = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        RecyclerView grid = openPicker(SelectMode.MODE_SELECTPHOTO);
        androidx.viewpager.widget.ViewPager pager = grid.getRootView().findViewById(R.id.view_pager);
        // The pager's current page at this point is the device tab's SelectPhotoFragment.
        SelectPhotoFragment device = (SelectPhotoFragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        // The camera permission granted at the picker's prompt opens the camera.
        device.onRequestPermissionsResult(SelectPhotoFragment.CAMERA_REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Another app can open only a content URI the app grants it, not a file of the app's.
        Intent started = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The started intent wraps the capture intent in EXTRA_INTENT, and the output URI is read
        // from that inner intent.
        android.net.Uri output = started.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // It names the file whose path the picker reads back when the camera returns.
        try (android.database.Cursor file = app.getContentResolver().query(output, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The display name served for the URI must equal the name of the file at
            // mCameraResultPath.
            assertEquals(new File(device.mCameraResultPath).getName(), file.getString(file.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void aOneDrivePhotoIsPickedAndSigningOutForgetsTheAccount() throws Exception {
        // The top of this folder holds one subfolder (Trip) and one photo (portrait.jpg), which
        // gives the one album and one photo awaited below.
        File drive = new File(app.getFilesDir(), "onedrive");
        photo(new File(drive, "Trip/lake.jpg"));
        photo(new File(drive, "portrait.jpg"));
        RecyclerView localGrid = openPicker(SelectMode.MODE_SELECTPHOTO);
        ViewGroup pickerRoot = (ViewGroup) localGrid.getRootView();

        androidx.viewpager.widget.ViewPager pager = pickerRoot.findViewById(R.id.view_pager);
        androidx.fragment.app.FragmentPagerAdapter tabs = (androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter();
        int oneDrive = -1;
        // Tabs are found by their page title; contentEquals compares it because a title is a
        // CharSequence.
        for (int i = 0; i < tabs.getCount(); i++)
            if ("OneDrive".contentEquals(tabs.getPageTitle(i)))
                oneDrive = i;
        // Switching pages and then idling the looper creates the tab's page and its view, so
        // getView is not null afterwards.
        pager.setCurrentItem(oneDrive);
        idle();
        RecyclerView grid = tabs.getItem(oneDrive).getView().findViewById(R.id.photoGrid);
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        // The folder and the photo at the top of the drive.
        waitFor(() -> items.getAlbumCount() == 1 && items.getPhotoCount() == 1);
        // After the listing has loaded, the OneDrive provider reports itself signed in.
        assertTrue(OneDriveGalleryProvider.getSignStatus());

        tap(grid, "portrait.jpg");
        assertEquals(1, caller.picked.size());
        Photo picked = caller.picked.get(0);
        assertEquals(Source.OneDrive, picked.from);
        assertEquals("file://" + new File(drive, "portrait.jpg").getPath(), picked.path);

        assertTrue(GalleryAuthManager.getInstance().isSignedIn(GalleryAuthManager.GallerySource.OneDrive));
        // Sign-out is called with null arguments and finishes asynchronously, so the provider's
        // status is awaited before checking the auth manager.
        GalleryAuthManager.getInstance().signOut(GalleryAuthManager.GallerySource.OneDrive, null, null);
        waitFor(() -> !OneDriveGalleryProvider.getSignStatus());
        assertFalse(GalleryAuthManager.getInstance().isSignedIn(GalleryAuthManager.GallerySource.OneDrive));

        // Drive: its page shows the Google sign-in button, whose tap starts Google's sign-in
        int googleDrive = tab(tabs, GDriveSelectPhotoFragment.class);
        // A signed-out Drive tab shows the login button instead of a listing.
        pager.setCurrentItem(googleDrive);
        idle();
        View signIn = tabs.getItem(googleDrive).getView().findViewById(R.id.loginButton);
        assertTrue(signIn.isShown());
        signIn.performClick();
        idle();
        // The Google sign-in intent is started for a result from the Drive page's activity, so it
        // is read from that activity's shadow.
        Intent google = shadowOf(tabs.getItem(googleDrive).requireActivity()).getNextStartedActivityForResult().intent;
        assertTrue(google.getComponent().getClassName().startsWith("com.google.android.gms.auth.api.signin"));

        // Dropbox: its page opens Dropbox's sign-in (the SDK's auth activity, for the app key's scheme)
        pager.setCurrentItem(tab(tabs, DropBoxSelectPhotoFragment.class));
        // Only switching to the Dropbox page, without any tap, already starts its sign-in
        // activity, read here from the application's shadow.
        idle();
        Intent dropbox = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dropbox.core.android.AuthActivity", dropbox.getComponent().getClassName());
    }

    @Test
    public void aDriveListingCutOffByTheNetworkKeepsTheGoogleLogin() {
        // A token and account id are stored in the Google account preferences before the picker
        // opens; at the end the test requires the sign status to still be true.
        app.getSharedPreferences("google_account_pref", Context.MODE_PRIVATE).edit()
                .putString("access_token", "token").putString("id", "ann").commit();
        // Drive's host can't be reached: every request fails as a lost connection does
        GoogleAPIProvider.getInstance().getGoogleDriveService().mService = new Drive.Builder(new HttpTransport() {
            @Override
            protected LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
                throw new UnknownHostException("www.googleapis.com");
            }
        }, GsonFactory.getDefaultInstance(), null).build();
        // The Google service is swapped before the picker opens.
        RecyclerView localGrid = openPicker(SelectMode.MODE_SELECTPHOTO);
        androidx.viewpager.widget.ViewPager pager = localGrid.getRootView().findViewById(R.id.view_pager);
        int googleDrive = tab((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter(), GDriveSelectPhotoFragment.class);
        pager.setCurrentItem(googleDrive);
        idle();

        // the failed load is reported (the picker goes back to its first tab) and the account stays signed in
        waitFor(() -> {
            // idleFor advances the main looper clock by 300 ms on each try, so delayed posts such
            // as the move back to another tab get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The wait ends on either outcome, leaving the Drive tab or losing the sign-in, and
            // the two asserts below then tell them apart.
            return pager.getCurrentItem() != googleDrive || !GoogleAPIProvider.getSignStatus();
        });
        assertTrue("signed out", GoogleAPIProvider.getSignStatus());
        assertTrue(pager.getCurrentItem() != googleDrive);
    }

    @Test
    public void theOwnAccountTabListsTheAccountsOrderedPhotos() throws Exception {
        // Starts the server the app talks to; the account, upload and order below live there.
        StandInServer.startAndPointApp();
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        Store.Account account = BackendStandIn.store().createAccount("albums@example.com", "secret12", "Ann", "Lee");
        // The login is asynchronous, so the account's email is awaited before the picker opens.
        Account.tryLogin("albums@example.com", "secret12", null);
        waitFor(() -> "albums@example.com".equals(Account.getEmail()));
        // a photo the account uploaded and ordered
        File uploaded = photo(new File(app.getFilesDir(), "uploaded.jpg"));
        // The kept upload points at a local 40 by 30 JPEG, the same size as the width and height
        // recorded.
        BackendStandIn.store().keep("uploads", new JSONObject().put("guid", "g1").put("url", "file://" + uploaded.getPath())
                .put("width", 40).put("height", 30));
        JSONObject cart = new JSONObject().put("items", new JSONArray().put(new JSONObject().put("guid", "g1")));
        // The returned order id names the album that this tab shows: "Order " plus the id.
        String order = OrderMethods.placeOrder(account, "", new JSONArray(), cart, System.currentTimeMillis()).getString("id");

        RecyclerView localGrid = openPicker(SelectMode.MODE_SELECTPHOTO);
        androidx.viewpager.widget.ViewPager pager = localGrid.getRootView().findViewById(R.id.view_pager);
        androidx.fragment.app.FragmentPagerAdapter tabs = (androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter();
        int own = tab(tabs, FreePrintSelectPhotoFragment.class);
        pager.setCurrentItem(own);
        idle();
        RecyclerView grid = tabs.getItem(own).getView().findViewById(R.id.photoGrid);
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        // The single album for the single order comes first, and its one photo is listed only
        // after the album is tapped.
        waitFor(() -> items.getAlbumCount() == 1);
        tap(grid, "Order " + order);
        waitFor(() -> items.getPhotoCount() == 1);
        // This photo cell is found by its id g1, because tap also matches on ids.
        tap(grid, "g1");
        assertEquals(1, caller.picked.size());
        // Photos from the own account come back with Source.JallaTor and the upload's file URL as
        // their path.
        assertEquals(Source.JallaTor, caller.picked.get(0).from);
        assertEquals("file://" + uploaded.getPath(), caller.picked.get(0).path);
    }

    // ---------------------------------------------------------------------------------------

    /** Opens the picker the way the app does and returns the grid of its first (device) tab. */
    private RecyclerView openPicker(SelectMode mode) {
        // A plain set-up activity is enough to host show, which only starts an intent.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The Caller passed here answers the picker's selection rules and collects the picks and
        // unpicks.
        PhotoPicker.show(home, mode, "", false, false, true, caller);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent must target SelectPhotoActivity, and the picker is built from that
        // same intent so it gets all of show's extras.
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, intent).setup().get();
        idle();
        // The grid is searched from the decor view because several tab pages can hold a photo grid
        // at once.
        RecyclerView grid = visibleGrid(picker.getWindow().getDecorView());
        assertNotNull("no photo grid shown", grid);
        return grid;
    }

    /** The picker's tab whose page is of the given class. */
    private static int tab(androidx.fragment.app.FragmentPagerAdapter tabs, Class<?> page) {
        for (int i = 0; i < tabs.getCount(); i++)
            if (page.isInstance(tabs.getItem(i)))
                return i;
        // A missing page class fails the test at once instead of returning -1.
        throw new AssertionError("no tab " + page.getSimpleName());
    }

    private static RecyclerView visibleGrid(View root) {
        List<RecyclerView> grids = new ArrayList<>();
        collectGrids(root, grids);
        // The first grid that is shown and has an adapter wins; null means none qualified.
        for (RecyclerView g : grids)
            if (g.isShown() && g.getAdapter() != null)
                return g;
        return null;
    }

    private static void collectGrids(View v, List<RecyclerView> out) {
        // A depth-first walk in child order collects every RecyclerView with the photoGrid id.
        if (v instanceof RecyclerView && v.getId() == R.id.photoGrid)
            out.add((RecyclerView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectGrids(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the album or photo called name (or with that id), once its thumbnail is shown (cells take taps only then). */
    public static void tap(RecyclerView grid, String name) {
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        int position = -1;
        // The first item whose name or id equals the argument is chosen; the loop stops as soon as
        // a position is set.
        for (int i = 0; i < items.getItemCount() && position < 0; i++)
            if (items.getItem(i) != null && (name.equals(items.getItem(i).name) || name.equals(items.getItem(i).id)))
                position = i;
        assertTrue("no " + name, position >= 0);
        final int at = position;
        // A fixed 1080 by 1920 measure and layout make the RecyclerView bind view holders, so
        // findViewHolderForAdapterPosition can return the cell.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // The wait ends at once for a cell without a border_image view; otherwise it lasts until
        // that view's canSelected returns true.
        waitFor(() -> {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(at);
            BorderImageView border = holder == null ? null : holder.itemView.findViewById(R.id.border_image);
            return border == null || border.canSelected();
        });
        grid.findViewHolderForAdapterPosition(at).itemView.performClick();
        // Idling after the click lets the posted callbacks, such as onPhotoSelected, run before
        // the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 tries, each idling the looper and then sleeping 10 ms, give background loads
        // at least five seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static File photo(File file) throws Exception {
        // Creates missing folders, for example dcim or onedrive/Trip, before the file is written.
        file.getParentFile().mkdirs();
        // A blank 40 by 30 bitmap is written as a JPEG at quality 90, so each file is a real image
        // the loaders can decode.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The host screen's side of the picker: it answers the rules and keeps what was picked. */
    private static class Caller implements PhotoPicker.PhotoPickerCallback {
        /**
         * CAN_SELECT is the default for every photo; a test changes it before opening the picker.
         */
        SelectItemResult answer = SelectItemResult.CAN_SELECT;
        /**
         * Returned as the picker's initial selection; the no-duplicate test puts a photo's URI
         * here before opening.
         */
        final ArrayList<String> initial = new ArrayList<>();
        final List<Photo> picked = new ArrayList<>();
        final List<Photo> unpicked = new ArrayList<>();

        @Override public SelectItemResult getSelectResult(Photo photo) { return answer; }
        /**
         * Confirming is always allowed.
         */
        @Override public SelectItemResult getConfirmResult() { return SelectItemResult.CAN_SELECT; }
        /**
         * Only the photo is kept; the tag, album and face result are ignored.
         */
        @Override public void onPhotoSelected(String tag, Photo photo, Album album, WDFaceResult face) { picked.add(photo); }
        @Override public void onPhotoDeselected(Photo photo) { unpicked.add(photo); }
        @Override public void onSelectionChanged() { }
        @Override public void onSelectionFinished(Context context) { }
        @Override public ArrayList<String> getInitialSelection() { return initial; }
        @Override public boolean isSelectionLocked() { return false; }
        @Override public void onSourceOpened(Activity activity, Source source) { }
        @Override public void onActivityClosed(Activity activity) { }
        @Override public void onConfirmRequested(Fragment fragment) { }
        /**
         * The count text is the bare number, which the first test compares with the toolbar title
         * "1".
         */
        @Override public String getSelectCountText(SelectMode mode, int count) { return String.valueOf(count); }
    }
}
