/*
 * Drives the photo picker end to end through its starter, SelectPhotoPicker.show, and checks what
 * the starter hears back. setUp fills a test media store with four small JPEGs in two folders and
 * gives each test a fresh static Listener that records every callback; openPicker starts the
 * picker from a bare activity and builds SelectPhotoActivity from the captured intent. Grid cells
 * are found by name, laid out by hand and clicked once ready, and waitFor keeps idling the main
 * looper, with short real sleeps, until a condition holds. tearDown clears the static shown flag
 * and the last selection so tests do not leak into one another.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoPicker.PickerMode;
import com.alnoro.jallator.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.briretec.cloud.internal.auth.listener.AuthTokenListener;
import com.briretec.cloud.sdk.AuthActivity;
import com.briretec.cloud.sdk.exception.CloudAPIException;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.TestMediaStore;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The older picker as its starter (SelectPhotoPicker) opens it, picking a photo of the device
 * gallery, unpicking it, and leaving the picker; in single choice without duplicates, a photo used on
 * another page is only picked after asking, and a fresh one closes the picker; the cloud sign-in
 * that the Verizon source opens outlives a rotation, and a denied one closes its page.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyPickerTest {
    /**
     * Application context used for permissions and for the files the fake gallery points at.
     */
    private Application app;
    /**
     * Static because the static openPicker hands it to SelectPhotoPicker.show; setUp replaces it
     * before each test, so recorded picks never carry over.
     */
    private static Listener listener;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        listener = new Listener();
        shadowOf(app).grantPermissions(SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS);
        BaseGalleryProvider.clearLatestSelectInfo();
        TestMediaStore.install();
        // The last two arguments group the files: Camera and Screenshots become the two albums the
        // tests wait for.
        TestMediaStore.add(photo(new File(app.getFilesDir(), "dcim/beach.jpg")), "1", "Camera");
        TestMediaStore.add(photo(new File(app.getFilesDir(), "dcim/dune.jpg")), "1", "Camera");
        TestMediaStore.add(photo(new File(app.getFilesDir(), "shots/screen.jpg")), "2", "Screenshots");
        TestMediaStore.add(photo(new File(app.getFilesDir(), "shots/menu.jpg")), "2", "Screenshots");
    }

    @After
    public void tearDown() {
        // Clears the static shown flag, so the next test's picker is not already marked as shown.
        SelectPhotoPicker.resetIsShown();
        BaseGalleryProvider.clearLatestSelectInfo();
    }

    @Test
    public void aLocalPhotoIsPickedUnpickedAndThePickerLeft() {
        SelectPhotoActivity picker = openPicker(PickerMode.MODE_SELECTPHOTO);
        RecyclerView grid = visibleGrid(picker.getWindow().getDecorView());
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();

        // One album per folder of the gallery.
        waitFor(() -> items.getAlbumCount() == 2);
        // Opening an album swaps the adapter from album rows to that album's photos, which is why
        // the photo count is awaited next.
        tap(grid, "Camera");
        waitFor(() -> items.getPhotoCount() == 2);

        tap(grid, "dune.jpg");
        assertEquals(1, listener.picked.size());
        assertEquals(Source.Local, listener.picked.get(0).from);
        assertEquals(new File(app.getFilesDir(), "dcim/dune.jpg").getPath(), listener.picked.get(0).path.replace("file://", ""));

        // A second tap on the same photo unpicks it rather than picking it twice.
        tap(grid, "dune.jpg");
        assertEquals(1, listener.unpicked.size());

        // Back leaves the album first, then the picker, which tells its starter.
        picker.onBackPressed();
        // The first Back only returns the same adapter to the two albums; the second closes the
        // picker and calls pickerCancelled.
        waitFor(() -> items.getAlbumCount() == 2);
        picker.onBackPressed();
        assertTrue(listener.cancelled);
        assertFalse(SelectPhotoPicker.isShown());
    }

    @Test
    public void aPhotoUsedOnAnotherPageIsOnlyPickedAfterAskingAndAFreshOneClosesThePicker() {
        listener.usedElsewhere.add("file://" + new File(app.getFilesDir(), "shots/screen.jpg").getPath());
        SelectPhotoActivity picker = openPicker(PickerMode.MODE_SINGLECHOICE_NODUPLICATE);
        RecyclerView grid = visibleGrid(picker.getWindow().getDecorView());
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        waitFor(() -> items.getAlbumCount() == 2);
        tap(grid, "Screenshots");
        waitFor(() -> items.getPhotoCount() == 2);

        // screen.jpg is in the listener's preview list, so the tap opens a question instead of
        // picking.
        tap(grid, "screen.jpg");
        assertTrue(listener.picked.isEmpty());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Declining leaves the pick list empty.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(listener.picked.isEmpty());

        // menu.jpg is not in the preview list, so it is picked at once and, in single choice, the
        // picker closes and calls pickerDismissed.
        tap(grid, "menu.jpg");
        waitFor(() -> listener.dismissed);
        assertEquals(1, listener.picked.size());
        assertEquals("menu.jpg", listener.picked.get(0).name);
        assertTrue(picker.isFinishing());
        assertFalse(SelectPhotoPicker.isShown());
    }

    @Test
    public void aPhotoPickedInSingleChoiceClosesThePickerWithoutLeavingItsProgress() {
        SelectPhotoActivity picker = openPicker(PickerMode.MODE_SINGLECHOICE);
        RecyclerView grid = visibleGrid(picker.getWindow().getDecorView());
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        waitFor(() -> items.getAlbumCount() == 2);
        tap(grid, "Camera");
        waitFor(() -> items.getPhotoCount() == 2);

        // In plain single choice the pick also closes the picker; the loop below then checks that
        // no dialog, such as a progress one, is still showing.
        tap(grid, "beach.jpg");
        waitFor(() -> listener.dismissed);
        assertEquals(1, listener.picked.size());
        assertTrue(picker.isFinishing());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse("a dialog is left showing", shown.isShowing());
    }

    @Test
    public void theCloudSignInOfTheVerizonSourceOutlivesARotation() {
        SelectPhotoActivity picker = openPicker(PickerMode.MODE_SELECTPHOTO);
        ViewPager pager = picker.findViewById(R.id.pager);
        // Steps through the pager's tabs until the picker reports the cloud source in the loop
        // condition as current, stopping at the last tab if none matches.
        for (int i = 0; i < pager.getAdapter().getCount() && picker.getCurrentSource() != Source.Verizon; i++) {
            pager.setCurrentItem(i);
            idle();
        }
        // Selecting that source starts the sign-in activity; its intent is captured here and built
        // by hand.
        Intent signIn = shadowOf(picker).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        // Copying the current configuration and changing only the orientation mimics turning the
        // device; configurationChange then goes through the activity's configuration-change
        // handling.
        Configuration turned = new Configuration(auth.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        auth.configurationChange(turned);
        idle();
        assertFalse(auth.get().isFinishing());
        WebView page = auth.get().findViewById(R.id.webView);
        // After the turn, the page's last load must still be the authorize address, so the sign-in
        // has not restarted elsewhere or closed.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/oauth2/authorize"));
    }

    /** A caller of the cloud sign-in that asks for no error report, and a user who denies the access: the page closes. */
    @Test
    public void aDeniedCloudSignInWithoutAnErrorListenerClosesThePage() {
        // The same callback address reappears in the redirect below; the token callbacks do
        // nothing, so the test rests only on the activity finishing.
        Intent signIn = AuthActivity.createIntent(app, "key", "secret", "https://app.example/callback", new AuthTokenListener() {
            @Override
            public void onTokensReceived(String accessToken, String accessSecret) {
            }

            @Override
            public void onTokenError(CloudAPIException err) {
            }
        }, null);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup().get();
        WebView page = auth.findViewById(R.id.webView);
        // The denial redirect is handed straight to the page's WebViewClient, as a navigation to
        // it would be.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://app.example/callback?error=access_denied");
        assertTrue(auth.isFinishing());
    }

    @Test
    public void aPhotoPreviewedFullScreenAndSwipedBackToThePhotoBeforeGivesTheGridThatOffset() {
        SelectPhotoActivity picker = openPicker(PickerMode.MODE_SELECTPHOTO);
        RecyclerView grid = visibleGrid(picker.getWindow().getDecorView());
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        waitFor(() -> items.getAlbumCount() == 2);
        tap(grid, "Camera");
        waitFor(() -> items.getPhotoCount() == 2);

        // A long press on the album's second photo opens it full screen.
        int last = items.getItemCount() - 1;
        // Holders exist only after the grid is laid out and bound, hence the wait before the long
        // press.
        waitFor(() -> grid.findViewHolderForAdapterPosition(last) != null);
        grid.findViewHolderForAdapterPosition(last).itemView.performLongClick();
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(FullScreenPhotoBrowserActivity.class.getName(), preview.getComponent().getClassName());
        // The preview opens on index 1, the second of the album's two photos.
        assertEquals(1, preview.getIntExtra("CurrentPosition", -1));
        FullScreenPhotoBrowserActivity browser = Robolectric.buildActivity(FullScreenPhotoBrowserActivity.class, preview).setup().get();
        ViewPager pager = browser.findViewById(R.id.pager);
        idle();
        // The drag below is scaled by this width, so a zero width would move nothing.
        int pageWidth = pager.getWidth();
        assertTrue(pageWidth > 0);

        // Swiped back to the first photo: the page changes mid-drag, then settles there.
        pager.beginFakeDrag();
        // Dragging right by 80% of a page heads back toward page 0, far enough for the pager to
        // settle there once released.
        pager.fakeDragBy(pageWidth * 0.8f);
        pager.endFakeDrag();
        // Twenty steps of 50 ms give one second of looper time; computeScroll is called each step,
        // as a draw pass would call it, so the settle scroll moves on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
        assertEquals(0, pager.getCurrentItem());
        browser.onBackPressed();
        // Moving from photo 1 to photo 0 leaves an offset of 0 - 1 = -1 in the static field.
        assertEquals(-1, FullScreenPhotoBrowserActivity._offsetPos);
    }

    // ---------------------------------------------------------------------------------------

    /** Opens the picker the way its starter does and returns it with its first (device) tab shown. */
    private static SelectPhotoActivity openPicker(PickerMode mode) {
        // A bare activity plays the starter; its shadow captures the intent show() starts, since
        // that activity is never launched on its own.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SelectPhotoPicker.show(home, mode, "", false, listener);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), intent.getComponent().getClassName());
        // Building the picker from the captured intent keeps the extras show() put in it.
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, intent).setup().get();
        idle();
        assertNotNull("no photo grid shown", visibleGrid(picker.getWindow().getDecorView()));
        return picker;
    }

    private static RecyclerView visibleGrid(View root) {
        // Depth-first search for the first RecyclerView with the grid id that is actually shown;
        // hidden grids with the same id are skipped.
        if (root instanceof RecyclerView && root.getId() == R.id.recycleview && root.isShown())
            return (RecyclerView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = visibleGrid(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the album or photo called name, once its thumbnail is shown (cells take taps only then). */
    private static void tap(RecyclerView grid, String name) {
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        // Linear search by the item's name; the first match wins, and no match fails the test with
        // the name in the message.
        int position = -1;
        for (int i = 0; i < items.getItemCount() && position < 0; i++)
            if (items.getItem(i) != null && name.equals(items.getItem(i).name))
                position = i;
        assertTrue("no " + name, position >= 0);
        final int at = position;
        // A fixed 1080 x 1920 measure and layout makes the grid create holders for its visible
        // cells; without it the holder lookup below would find nothing.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        waitFor(() -> {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(at);
            BorderImageView border = holder == null ? null : holder.itemView.findViewById(R.id.photoThumb);
            // Album cells have no photoThumb and count as ready once bound; photo cells also need
            // their border to report it can be selected.
            return holder != null && (border == null || border.canSelected());
        });
        grid.findViewHolderForAdapterPosition(at).itemView.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of idle plus a 10 ms sleep, about 5 s of real time, so work finishing
        // on background threads can post its results.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a timeout fails with "timed out" rather than going
        // on silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A real 40 x 30 JPEG gives each gallery entry readable image data.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The starter's side of the picker: every photo may be picked; it keeps what happened. */
    private static class Listener implements SelectPhotoPicker.SelectPhotoPickerListener {
        /**
         * Photos in the order photoSelected reported them.
         */
        final List<Photo> picked = new ArrayList<>();
        final List<Photo> unpicked = new ArrayList<>();
        /**
         * Returned by getSlectedPreviewList; paths added here count for the picker as already used
         * on another page.
         */
        final ArrayList<String> usedElsewhere = new ArrayList<>();
        boolean cancelled;
        boolean dismissed;

        /**
         * Always allows the pick, so any refusal or question comes from the picker itself.
         */
        @Override public PhotoWillSelectReturnType photoWillSelect(Photo photo) { return PhotoWillSelectReturnType.CAN_SELECT; }
        @Override public void photoUnselected(Photo photo) { unpicked.add(photo); }
        @Override public void photoSelected(String tag, Photo photo, WDFaceResult faceResult) { picked.add(photo); }
        @Override public void pickerCancelled() { cancelled = true; }
        /**
         * Set when the picker closes after a pick; the single-choice tests wait on it.
         */
        @Override public void pickerDismissed(Activity pickedActivity, WDFaceResult faceResult) { dismissed = true; }
        @Override public PhotoWillSelectReturnType pickerWillDismissed() { return PhotoWillSelectReturnType.CAN_SELECT; }
        /**
         * No fake album or photos, so only the test media store's contents appear.
         */
        @Override public Album getFakeAlbum() { return null; }
        @Override public ArrayList<Photo> getFakePhotos() { return null; }
        @Override public ArrayList<String> getSlectedPreviewList() { return usedElsewhere; }
        @Override public String getCustomTitle() { return null; }
    }
}
