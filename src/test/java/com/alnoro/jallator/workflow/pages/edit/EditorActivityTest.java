/*
 * Drives EditorActivity under Robolectric on a single tile that setUp builds from a 3600x2400 JPEG
 * written to the cache dir and added to the current project. Each test opens the editor with that
 * tile's position in "pt_position" and polls until the ImageTouchView has a mask helper, meaning
 * the photo has been laid out. The test then acts through synthesized MotionEvents and menu
 * buttons found by their labels. The first test checks that a pinch, a rotation and the gray
 * filter reach the cart item's stored image meta. The second test waits for the server's
 * text_slot_preference, types a caption, and checks it in the editor, in the reloaded project and
 * in the preview.
 */
package com.alnoro.jallator.workflow.pages.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDMenuViewButton;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.views.TextTouchView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The tile editor as the preview opens it: zoom (a photo large enough for it; none while editing is off), rotate and filter, save, and the crop is kept; a caption typed in its field, saved with the Save buttons a finger taps, shown in the editor and on the tile. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Set in setUp; the tests read its position to open the editor and its cart item to read what
     * was saved.
     */
    private PTItem tile;

    @Before
    public void setUp() throws Exception {
        StandInServer.startAndPointApp();
        AppPreferences.instance().putBoolean("enter_multi_workflow", false); // single-tile workflow: the preference outlives a test class
        // Empties the shared cart, so the item looked up after saving belongs to this setUp's
        // tile.
        Cart.getInstance().resetCart();
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "edit1.jpg");
        // Written as a real file because the editor loads the photo from its path; the Photo's
        // width and height below must match these pixel sizes.
        ImageIO.write(new BufferedImage(3600, 2400, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Photo photo = new Photo();
        photo.id = "edit1";
        photo.from = Source.Local;
        photo.path = "file://" + file.getAbsolutePath();
        photo.width = 3600;
        photo.height = 2400;
        // The size is stored as the file's byte length, written as a string.
        photo.size = String.valueOf(file.length());
        PTProject project = TileProjectManager.getInstance().getCurrentProject();
        tile = project.addPhoto(photo.path, null, photo.path, photo, true);
    }

    private static void idle() {
        // Advances the main looper by 300 ms of scheduled time, so delayed posts and short
        // animations run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * A depth-first search for the first WDMenuViewButton whose descText matches the label. It
     * returns null when none matches, and the caller's performClick then fails the test.
     */
    private static View button(View v, String label) {
        if (v instanceof WDMenuViewButton) {
            TextView text = v.findViewById(R.id.descText);
            // contentEquals is used because getText returns a CharSequence that need not be a
            // String.
            if (text != null && label.contentEquals(text.getText())) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = button(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * from and to are half-spans: pinch(view, 100, 150) places the fingers 200 px apart about the
     * centre and spreads them to 300 px, in three steps: the second finger down, a move to the
     * midpoint span, then a move to the final span.
     */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // The first finger goes down alone at the spot where pointer 0 of the later two-finger
        // events sits.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from, cy, 0));
        float[] spans = {from, (from + to) / 2, to};
        // The pointer index 1 is packed into the action, so this event adds the second finger at
        // cx + from.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < spans.length; i++) {
            view.dispatchTouchEvent(twoFingers(t, actions[i], cx, cy, spans[i]));
        }
        // The fingers lift in reverse order: pointer 1 first, then the last single-finger UP for
        // pointer 0 at its final place.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx - to, cy, 0));
    }

    /**
     * Both pointers share y and sit half apart on either side of cx. Their ids stay 0 and 1 in
     * every event, so the view tracks them as the same two fingers; pressure and size are 1.
     */
    private static MotionEvent twoFingers(long t, int action, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = cx - half;
        coords[0].y = cy;
        coords[1].x = cx + half;
        coords[1].y = cy;
        return MotionEvent.obtain(t, t + 10, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void zoomRotateAndFilterAreSavedAsTheTileCrop() throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), EditorActivity.class);
        // The editor finds its tile by this position, passed as a Point.
        intent.putExtra("pt_position", new Point(tile.getPosition()));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        ImageTouchView photoView = editor.findViewById(R.id.image);
        // Polls up to 100 times, because the mask helper exists only once the photo is loaded and
        // laid out.
        for (int i = 0; i < 100 && photoView.getMaskHelper() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull("the photo was laid out", photoView.getMaskHelper());
        // The zoom that the default fill uses; the pinch is judged against it.
        float defaultZoom = photoView.getMaskHelper().computeDefaultMeta().zoom;

        // with editing turned off a pinch leaves the photo as it was
        float zoom = photoView.getMaskHelper().getMeta().zoom;
        // With editing off, the same pinch must leave the zoom unchanged within 0.001.
        photoView.setEditEnabled(false);
        pinch(photoView, 100, 150);
        idle();
        assertEquals(zoom, photoView.getMaskHelper().getMeta().zoom, 0.001f);
        // Reattaches the touch handling, after which the next pinch is expected to zoom.
        photoView.attachTouchListener();

        pinch(photoView, 100, 150);
        idle();
        View root = editor.getWindow().getDecorView();
        // Buttons are found by their label resources, so a change of label text still finds them.
        button(root, editor.getString(R.string.strRotate)).performClick();
        idle();
        button(root, editor.getString(R.string.TXT_B_W)).performClick();
        idle();
        // A 1.5 span ratio, checked with margin as more than 1.2 times the default zoom.
        assertTrue(photoView.getMaskHelper().getMeta().zoom > defaultZoom * 1.2f);

        editor.findViewById(R.id.editor_save_button).performClick();
        idle();
        // Saving reports RESULT_OK and closes the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        CartItem item = Cart.getInstance().getItemById(tile.getCartItem().getItemId());
        // The meta is stored per tile type, so it is read for the current one.
        PhotoEditHelper.ImageMeta stored = item.getExifMeta(Price.getInstance().getCurrentTileType());
        assertNotNull(stored);
        assertNotNull(stored.cropRect);
        // Stored relative to the default crop, where 1 means the default, so the pinch shows as
        // more than 1.2.
        assertTrue("zoom kept relative to the default crop", stored.zoom > 1.2f);
        // One press of Rotate is a quarter turn, PI/2 radians.
        assertEquals(Math.PI / 2, stored.rotate, 0.01);
        assertEquals(PhotoEditHelper.ImageMeta.filterGray, stored.filterEffect);
    }

    @Test
    public void aCaptionTypedInTheEditorIsKeptInTheSavedProject() throws Exception {
        // Saves the current country and language as chosen, then requests the developer
        // preferences; the loop waits up to 50 times 100 ms for text_slot_preference, from which
        // the caption's sizes come.
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        DeveloperPreferences.requestUpdate(null, null);
        for (int i = 0; i < 50 && AppPreferences.instance().getString("text_slot_preference", "").isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), EditorActivity.class);
        intent.putExtra("pt_position", new Point(tile.getPosition()));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // The same wait for the photo layout as in the first test.
        for (int i = 0; i < 100 && ((ImageTouchView) editor.findViewById(R.id.image)).getMaskHelper() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        View root = editor.getWindow().getDecorView();
        tap(root, editor.findViewById(R.id.editor_bar_title)); // a first visit's tutorial goes with a tap
        button(root, editor.getString(R.string.strCaption)).performClick();
        idle();
        EditText field = editor.findViewById(R.id.etEditCaption);
        // The caption button has to bring up the edit field with focus before any typing.
        assertTrue("the keyboard's field is shown", field.isShown() && field.isFocused());
        field.setText("Hello");
        // Taps rather than calling performClick, so a view lying on top of the button would block
        // the save just as it would for a finger.
        tap(root, editor.findViewById(R.id.Btn_save_caption));
        TextTouchView inEditor = editor.getTextTouchView();
        // The editor's caption view takes the saved text and has a real on-screen size.
        assertEquals("Hello", inEditor.getText().toString());
        assertTrue(inEditor.isShown() && inEditor.getWidth() > 0 && inEditor.getHeight() > 0 && inEditor.getTextSize() > 0);
        tap(root, editor.findViewById(R.id.editor_save_button));
        assertTrue("saved", editor.isFinishing());
        // Reloads the project by its UUID, so the checks read what was written.
        PTProject saved = PTProject.loadWithUUID(TileProjectManager.getInstance().getCurrentProject().getTileUuid());
        assertEquals("Hello", saved.getItemAt(tile.getPosition()).getCaption(0).getText2());
        // saved with real sizes, from the text-slot config the server sent
        JSONObject json = saved.getItemAt(tile.getPosition()).getCaption(0).copyJson();
        // The area, line height and default height must be positive.
        assertTrue(json.getJSONObject("area").getDouble("w") > 0 && json.getJSONObject("area").getDouble("h") > 0);
        assertTrue(json.getDouble("line_height") > 0 && json.getDouble("default_h") > 0 && json.getDouble("text_leading") >= 0);

        // and shown on the tile in the preview
        PTPreviewTilesStripActivity preview = Robolectric.buildActivity(PTPreviewTilesStripActivity.class).setup().get();
        // Polls up to 100 times, because the preview draws its tiles asynchronously.
        TextTouchView onTile = null;
        for (int i = 0; i < 100 && onTile == null; i++) {
            Thread.sleep(50);
            idle();
            onTile = textView(preview.getWindow().getDecorView(), "Hello");
        }
        assertNotNull("the caption is drawn on the tile", onTile);
        // The caption view on the tile needs positive layout params as well as a text size.
        assertTrue(onTile.getTextSize() > 0 && onTile.getLayoutParams().width > 0 && onTile.getLayoutParams().height > 0);
    }

    /** A finger's tap at the view's centre on the screen: it reaches whatever lies on top there. */
    public static void tap(View root, View view) {
        // The centre is taken in window coordinates and dispatched from the root, so whichever
        // view is on top at that point gets the touch.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN 50 ms later at the same point, which reads as a click.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click handlers and what they post run before the caller asserts.
        idle();
    }

    private static TextTouchView textView(View v, String text) {
        // Only views that are shown count, so a caption held in a hidden view is not found.
        if (v instanceof TextTouchView && v.isShown() && text.contentEquals(((TextTouchView) v).getText())) {
            return (TextTouchView) v;
        }
        // The instanceof check in the loop condition stops the search at views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextTouchView found = textView(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
