/*
 * Robolectric tests drive the tile screens one at a time: the single/multi choice, style, layout
 * and the preview strip. Each test checks which screen is started next and what is left in the
 * current project, the cart and the app preferences. setUp points the app at a local server and
 * resets account, locale, workflow flag, prices and cart, then takes the current project that
 * addPhotos fills with local photos. The helpers walk view trees, count tiles showing a picture,
 * find the strip's first tile and read the next started intent. Background work is waited out by
 * polling: up to 50 rounds of a 100 ms sleep plus a main-looper idle, about five seconds at most.
 */
package com.alnoro.jallator.workflow.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.TileProjectRulesTest;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.FPPTSelectLayoutActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.selectstyle.PTSelectStyleActivity;
import com.alnoro.jallator.workflow.pages.selectstyle.SelectStyleItemView;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The tile creation screens as HomeBaseFragment opens them, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TileCreationFlowTest {

    /**
     * Taken from TileProjectManager in setUp. The preview test reads it again from the manager
     * after the picker adds a tile, and only then counts tiles.
     */
    private PTProject project;

    @Before
    public void setUp() throws Exception {
        // Runs first so that the price load below and every later request reach the local server.
        StandInServer.startAndPointApp();
        // A user whose country is known (requests need it), not signed in (a test before may have signed in:
        // the account outlives a test in the same JVM), in the single-tile workflow, with the price table
        // the app loads at start.
        Account.logoutByUser();
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        AppPreferences.instance().putBoolean("enter_multi_workflow", false);
        // The load finishes in the background, so the loop sleeps and idles the looper until the
        // table arrives. The assertion after it makes setUp fail if the table is still missing
        // after 50 rounds.
        Price.getInstance().loadPrices(null);
        for (int i = 0; i < 50 && !Price.getInstance().hasPriceTable(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(Price.getInstance().hasPriceTable());
        // Cleared so items from a previous test in the same JVM don't count. The preview test
        // expects exactly one cart item after a deletion.
        Cart.getInstance().resetCart();
        project = TileProjectManager.getInstance().getCurrentProject();
    }

    /**
     * Adds one local photo per id to the current project, in argument order. Ids are not checked
     * for duplicates here.
     */
    private void addPhotos(String... ids) {
        for (String id : ids) {
            Photo p = TileProjectRulesTest.localPhoto(id);
            project.addPhoto(p.path, null, p.path, p, true);
        }
    }

    /**
     * Advances the paused main looper by 500 ms and runs every task due by then. Delays longer
     * than that need a second call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Pre-order walk that adds a view before its children. LayoutTemplate is not a view type, so
     * layout cells are matched by their tag instead. Passing View.class collects every view.
     */
    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v) || (type == LayoutTemplate.class && v.getTag() instanceof LayoutTemplate)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /**
     * Counts the FPTViews in the cell whose image has a positive intrinsic width. An empty image
     * or a sizeless drawable (such as a plain colour, whose width is -1) is not counted. For
     * example, a 4-tile cell with three pictures loaded gives 3.
     */
    private static int pictured(View cell) {
        List<View> tiles = new ArrayList<>();
        collect(cell, FPTView.class, tiles);
        int pictured = 0;
        for (View t : tiles) {
            Drawable d = ((FPTView) t).getImageTouchView().getDrawable();
            pictured += d != null && d.getIntrinsicWidth() > 0 ? 1 : 0;
        }
        return pictured;
    }

    /** The strip's first tile: the parent of the first tile content in the view tree. */
    private static View firstTile(Activity a) {
        // Because the walk is pre-order, the first content view tagged TILE belongs to the first
        // tile. Returns null when no content view carries that tag.
        List<View> contents = new ArrayList<>();
        collect(a.getWindow().getDecorView(), View.class, contents);
        for (View v : contents) {
            if (v.getId() == R.id.item_view_content && v.getTag() == PTPreviewTilesStripActivity.TileType.TILE) {
                return (View) v.getParent();
            }
        }
        return null;
    }

    private static String nextScreen(Activity a) {
        // Robolectric removes the intent from the shadow's queue, so each call consumes one
        // started screen. Two calls in a row see two different starts.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        return next.getComponent().getClassName();
    }

    @Test
    public void multiTileChoiceOpensThePickerInTheMultiTileWorkflow() {
        PTSelectMultiActivity a = Robolectric.buildActivity(PTSelectMultiActivity.class).setup().get();
        idle();
        RecyclerView list = a.findViewById(R.id.select_multi_recycler_view);
        // Position 1 is taken as the multi-tile entry, which the flag assertion confirms. On a
        // fresh list, child 1 is also adapter position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        idle();
        assertTrue(AppPreferences.instance().getBoolean("enter_multi_workflow", false));
        assertEquals(com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity.class.getName(), nextScreen(a));
    }

    @Test
    public void chosenStyleIsKeptForTheTiles() {
        addPhotos("s1");
        PTSelectStyleActivity a = Robolectric.buildActivity(PTSelectStyleActivity.class).setup().get();
        idle();
        List<View> styles = new ArrayList<>();
        collect(a.getWindow().getDecorView(), SelectStyleItemView.class, styles);
        SelectStyleItemView chosen = null;
        // Keeps the last style view that has a click listener. Views without one are passed over.
        for (View v : styles) {
            if (v.hasOnClickListeners()) {
                chosen = (SelectStyleItemView) v;
            }
        }
        assertNotNull(chosen);
        chosen.performClick();
        shadowOf(a).clickMenuItem(R.string.navigate_next);
        idle();
        // The project keeps the print type as the enum constant's name.
        assertEquals(chosen.getPrintType().name(), project.getPrintType());
        // Only requires that the flow moves on from the style screen, whichever screen comes next.
        assertFalse(nextScreen(a).equals(PTSelectStyleActivity.class.getName()));
    }

    @Test
    public void chosenLayoutArrangesTheTilesAndOpensThePreview() throws Exception {
        addPhotos("l1", "l2", "l3", "l4"); // the 4-, 6- and 9-tile layouts are offered
        // Counts the records already kept, so the poll below waits for a new one. Without this, an
        // older record from another test could satisfy it.
        int trackedBefore = BackendStandIn.store().kept("site.pt_layout_tracking").size();
        FPPTSelectLayoutActivity a = Robolectric.buildActivity(FPPTSelectLayoutActivity.class).setup().get();
        idle();
        List<View> cells = new ArrayList<>();
        collect(a.getWindow().getDecorView(), LayoutTemplate.class, cells);
        // One cell each for the 4-, 6- and 9-tile layouts.
        assertEquals(3, cells.size());
        View cell = null;
        for (View v : cells) {
            // each layout's picture shows its grid: one tile with a stock picture for each of its places
            int places = ((LayoutTemplate) v.getTag()).getTilePoints().size();
            // Thumbnails load in the background. For example, a 6-place cell is polled until
            // pictured returns 6, or 50 rounds pass.
            for (int i = 0; i < 50 && pictured(v) < places; i++) {
                Thread.sleep(100);
                idle();
            }
            assertEquals(places, pictured(v));
            // The last clickable cell is the one tapped.
            if (v.hasOnClickListeners()) {
                cell = v;
            }
        }
        assertNotNull(cell);
        LayoutTemplate template = (LayoutTemplate) cell.getTag();
        assertTrue(template.getTilePoints().size() >= 2);
        cell.performClick();
        idle();
        assertEquals(template.getLayoutId(), project.getTemplateId());
        assertEquals(PTPreviewTilesStripActivity.class.getName(), nextScreen(a));
        List<JSONObject> kept = BackendStandIn.store().kept("site.pt_layout_tracking");
        // The tracking request is sent in the background, so the test waits until the list grows.
        // The newest record is taken from the end.
        for (int i = 0; i < 50 && kept.size() == trackedBefore; i++) {
            Thread.sleep(100);
            idle();
            kept = BackendStandIn.store().kept("site.pt_layout_tracking");
        }
        JSONObject tracked = kept.get(kept.size() - 1);
        assertEquals(template.getLayoutId(), tracked.getString("template_id"));

        // On the multi-tile row, as the picker hands over, each layout's outline lies over the photo, which shows through its windows.
        AppPreferences.instance().putBoolean("enter_multi_workflow", true);
        // Rebuilding the layout screen from the intent this call started gives the new activity
        // whatever that intent carries.
        HomeBaseFragment.nextOperationFromSelectPhoto(a);
        a = Robolectric.buildActivity(FPPTSelectLayoutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        idle();
        cells.clear();
        collect(a.getWindow().getDecorView(), LayoutTemplate.class, cells);
        assertFalse(cells.isEmpty());
        for (View v : cells) {
            LayoutTemplate t = (LayoutTemplate) v.getTag();
            // getCreatedFromResId recovers the resource behind the overlay drawable, so the raw
            // image can be decoded with ImageIO.
            int shown = shadowOf(((ImageView) v.findViewById(R.id.thumbnail_view_overlay)).getDrawable()).getCreatedFromResId();
            BufferedImage outline = ImageIO.read(a.getResources().openRawResource(shown));
            // Samples the centre of the top-left grid cell. For a 600-pixel-wide outline with 3
            // columns, x = 600 / 3 / 2 = 100. Shifting the ARGB value right by 24 leaves the
            // alpha, and 0 means fully transparent.
            assertEquals(0, outline.getRGB(outline.getWidth() / t.getColumnCount() / 2, outline.getHeight() / t.getRowCount() / 2) >>> 24);
        }
    }

    @Test
    public void theLayoutScreenLeavesAPreviewAsTheScreenToReturnTo() {
        addPhotos("r1", "r2");
        // Seeds the value that setup must leave unchanged.
        AppPreferences.instance().putString("last_screen", PTPreviewTilesStripActivity.class.getSimpleName());
        Robolectric.buildActivity(FPPTSelectLayoutActivity.class).setup();
        assertEquals(PTPreviewTilesStripActivity.class.getSimpleName(), AppPreferences.instance().getString("last_screen", null));
    }

    @Test
    public void previewOpensRemovesAddsTilesChangesQuantityAndContinuesToTheStyleScreen() throws Exception {
        // The loop stops once the stored flag reads false. If the key never arrives, the default
        // of true keeps it waiting all 50 rounds, and the test then goes on without asserting.
        DeveloperPreferences.requestUpdate(null, null); // the server's settings, as the start loads them
        for (int i = 0; i < 50 && AppPreferences.instance().getBoolean("client_selectstyle_disable", true); i++) {
            Thread.sleep(100);
            idle();
        }
        addPhotos("p1", "p2");
        // Fixes the layout and arranges the pages before the strip opens, so the strip starts with
        // two tiles.
        project.setLayoutId("template_2");
        project.arrangePages();
        PTPreviewTilesStripActivity a = Robolectric.buildActivity(PTPreviewTilesStripActivity.class).setup().get();
        idle();

        // a tile opens the editor
        View tile = firstTile(a);
        assertTrue(tile.hasOnClickListeners());
        tile.performClick();
        idle();
        idle(); // a single tap is told after the double-tap timeout, then the strip snaps the tile into place
        assertEquals(EditorActivity.class.getName(), nextScreen(a));

        // remove: delete mode, a tile's delete button, confirmed
        a.findViewById(R.id.button_menu_delete).performClick();
        idle();
        View delete = null;
        List<View> contents = new ArrayList<>();
        collect(a.getWindow().getDecorView(), View.class, contents);
        for (View v : contents) {
            // Only the first visible delete button is taken. Hidden ones are skipped through
            // isShown.
            if (v.getId() == R.id.item_delete && v.isShown() && delete == null) {
                delete = v;
            }
        }
        assertNotNull(delete);
        delete.performClick();
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        // Deleting one of the two tiles leaves one tile, and the cart follows with one item.
        assertEquals(1, TileProjectManager.getInstance().getCurrentProject().getTileCount());
        assertEquals(1, Cart.getInstance().getItems().size());

        // add: the add button opens the picker, whose pick adds a tile
        a.findViewById(R.id.button_menu_add).performClick();
        idle();
        assertEquals(SelectPhotoActivity.class.getName(), nextScreen(a));
        Photo added = TileProjectRulesTest.localPhoto("p3");
        // Plays the picker's result through its static updater: one photo chosen, then the
        // selection finished with the preview activity.
        SelectPhotoMainFragment.updater.onPhotoSelected(null, added.path, added, null, null);
        SelectPhotoMainFragment.updater.onSelectionFinished(a);
        idle();
        project = TileProjectManager.getInstance().getCurrentProject();
        assertEquals(2, project.getTileCount());

        String size = Price.getInstance().getCurrentTileType();
        // Casts to PTItem to reach the tile's cart item.
        CartItem first = ((com.alnoro.jallator.project.tile.data.PTItem) project.getPhotoItems().get(0)).getCartItem();
        int before = first.getSizeCount(size);
        a.findViewById(R.id.quantity_number_add).performClick();
        idle();
        // Reads the count back through the cart's lookup by item id.
        assertEquals(before + 1, Cart.getInstance().getItemById(first.getItemId()).getSizeCount(size));

        // The server keeps the style screen on
        shadowOf(a).clickMenuItem(R.id.navigate_next);
        idle();
        assertEquals(PTSelectStyleActivity.class.getName(), nextScreen(a));

        // with the style screen off the tiles are premium and the sign-in opens on the way to the address
        AppPreferences.instance().putBoolean("client_selectstyle_disable", true);
        shadowOf(a).clickMenuItem(R.id.navigate_next);
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Matched by suffix because the sign-in class is not imported here.
        assertTrue(next.getComponent().getClassName().endsWith("SigninActivity"));
        assertEquals("ShippingAddressActivity", next.getStringExtra("ForwardPage"));
        assertEquals(Cart.CartTier.PREMIUM.name(), project.getTier());
    }

    /** A tile tapped, and the strip swiped on before the tap is told (it waits out the double-tap timeout): no other tile's editor opens. */
    @Test
    public void aTileTappedJustBeforeTheStripIsSwipedOpensNoOtherTile() throws Exception {
        // Eight tiles give the strip room to scroll four tile widths past the first.
        addPhotos("r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8");
        PTPreviewTilesStripActivity a = Robolectric.buildActivity(PTPreviewTilesStripActivity.class).setup().get();
        idle();
        View tile = firstTile(a);
        RecyclerView strip = (RecyclerView) tile.getParent();
        assertEquals(0, strip.getChildAdapterPosition(tile));
        tile.performClick();
        // The scrolls happen before any idle, so the tap's delayed report arrives after the strip
        // has moved.
        for (int i = 0; i < 4; i++) {
            strip.scrollBy(tile.getWidth(), 0);
        }
        idle();
        idle();
        // A null result is accepted: the test only forbids opening the editor for a position other
        // than the tapped tile.
        Intent next = shadowOf(a).getNextStartedActivity();
        // the strip's first tile, the one tapped, is at (0, 0)
        assertTrue(next == null || new Point(0, 0).equals(next.getParcelableExtra("pt_position")));
    }
}
