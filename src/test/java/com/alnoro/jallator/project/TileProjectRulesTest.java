/*
 * Robolectric tests of the tile project and the Cart singleton it feeds: adding and removing
 * photos, per-size counts, saving items to .psl files and loading them back, layout filtering, and
 * moving tiles on a laid-out page. setUp resets the cart and takes the project TileProjectManager
 * currently holds, so each test starts from an empty cart. localPhoto builds a gallery photo
 * backed by a real JPEG in the cache folder; CheckoutFlowTest reuses it to build its carts.
 */
package com.alnoro.jallator.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.test.core.app.ApplicationProvider;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Rules the tile creation jobs rest on: cart quantities and items, *.psl persistence, layout limits, tile order. */
@RunWith(RobolectricTestRunner.class)
public class TileProjectRulesTest {

    /** A gallery photo whose file exists (screens drop cart items whose local file is gone). */
    public static Photo localPhoto(String id) {
        // The file is named after the id and kept in the cache folder; it is written only once, so
        // the three localPhoto calls per addPhoto line share a single file.
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), id + ".jpg");
        if (!file.exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A 30×20 bitmap at quality 90 is enough for the file to exist and decode.
                Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                // A failed write fails the test, rather than returning a photo whose file is
                // missing.
                throw new AssertionError(e);
            }
        }
        Photo p = new Photo();
        p.id = id;
        p.from = Source.Local;
        p.path = "file://" + file.getAbsolutePath();
        // The width, height and size are set here and are not read from the 30×20 file.
        p.width = 3000;
        p.height = 2000;
        p.size = "1000";
        return p;
    }

    private PTProject project;

    @Before
    public void setUp() {
        // The cart is emptied before the project is fetched, so item and tile counts start at
        // zero.
        Cart.getInstance().resetCart();
        project = TileProjectManager.getInstance().getCurrentProject();
    }

    @Test
    public void cartQuantitiesFollowAddAndRemove() {
        String size = Price.getInstance().getCurrentTileType();
        // A new photo starts at a count of 1 in the current tile type.
        CartItem first = project.addPhoto(localPhoto("a").path, null, localPhoto("a").path, localPhoto("a"), true).getCartItem();
        project.addPhoto(localPhoto("b").path, null, localPhoto("b").path, localPhoto("b"), true);
        assertEquals(2, Cart.getInstance().getItemCount());
        assertEquals(2, project.getTileCount());
        assertEquals(1, first.getSizeCount(size));

        // The count becomes 3, not 1 + 3 = 4: addSize sets the count for that size.
        first.addSize(size, 3, true);
        assertEquals(3, Cart.getInstance().getItem(first.getItemId()).getSizeCount(size));

        // Removing by photo id also removes the photo's cart item.
        project.removePhoto("a");
        assertEquals(1, Cart.getInstance().getItemCount());
        assertNull(Cart.getInstance().getItemById(first.getItemId()));
        assertEquals(1, project.getTileCount());
    }

    @Test
    public void cartItemsPersistToPslFilesAndReload() throws Exception {
        String size = Price.getInstance().getCurrentTileType();
        CartItem item = project.addPhoto(localPhoto("c").path, null, localPhoto("c").path, localPhoto("c"), true).getCartItem();
        item.addSize(size, 2, true);

        // Each item id has its own .psl file, which exists once the item has been saved.
        String path = Cart.getCartCachePath(ApplicationProvider.getApplicationContext(), item.getItemId());
        assertTrue(path.endsWith(".psl"));
        assertTrue(new File(path).exists());

        // The saved JSON is read before the item is removed, so the reload works from what was
        // saved.
        JSONObject saved = JsonFiles.getJSONFormFile(path);
        Cart.getInstance().removeItemById(item.getItemId());
        assertEquals(0, Cart.getInstance().getItemCount());
        // addItemFromJson returns true and restores the same uri and the count of 2.
        assertTrue(Cart.getInstance().addItemFromJson(saved));
        CartItem reloaded = Cart.getInstance().getItemById(item.getItemId());
        assertNotNull(reloaded);
        assertEquals(item.uri, reloaded.uri);
        assertEquals(2, reloaded.getSizeCount(size));
    }

    @Test
    public void layoutScreenOffersOnlyLayoutsThatHoldEveryPhoto() {
        for (String id : new String[]{"d", "e", "f"}) {
            project.addPhoto(localPhoto(id).path, null, localPhoto(id).path, localPhoto(id), true);
        }
        // With three photos filled, every offered template must have at least 3 tile points and
        // must not be hidden; each failing assertion names the template id.
        ArrayList<LayoutTemplate> offered = LayoutManager.getInstance().getFilteredTemplates(false, project.getFilledCount());
        assertFalse(offered.isEmpty());
        for (LayoutTemplate t : offered) {
            assertTrue(t.getTemplateId(), t.getTilePoints().size() >= 3);
            assertFalse(t.getTemplateId(), t.isHidden());
        }
        // More photos than the largest layout holds skip the layout screen.
        assertEquals(9, LayoutManager.getInstance().getSelectLayoutLimit());
    }

    @Test
    public void tilesSwapPlacesAndAFreedTileBecomesAPlaceholder() {
        project.addPhoto(localPhoto("g").path, null, localPhoto("g").path, localPhoto("g"), true);
        project.addPhoto(localPhoto("h").path, null, localPhoto("h").path, localPhoto("h"), true);
        // template_6 gives 6 slots, and arrangePages places the photos in the order they were
        // added, so g is at (0, 0).
        project.setLayoutId("template_6");
        project.arrangePages();
        assertEquals(6, project.getSlotCount());
        assertEquals("g", project.getItemAt(new Point(0, 0)).getCartItem().photoId);

        project.swapItems(new Point(0, 0), new Point(1, 0));
        assertEquals("h", project.getItemAt(new Point(0, 0)).getCartItem().photoId);
        assertEquals("g", project.getItemAt(new Point(1, 0)).getCartItem().photoId);

        // The freed cell shows an add placeholder, and both the tile count and the cart drop to 1.
        project.removeTileAt(new Point(0, 0), true);
        assertTrue(project.getItemAt(new Point(0, 0)).isShowAddPlaceholder());
        assertEquals(1, project.getTileCount());
        assertEquals(1, Cart.getInstance().getItemCount());
    }

    @Test
    public void inTheSingleRowPreviewATileMovesIntoAnEmptySlot() {
        project.addPhoto(localPhoto("i").path, null, localPhoto("i").path, localPhoto("i"), true);
        project.setLayoutId("template_6");
        project.arrangePages();
        project.setPreviewMode(PTProject.EPreivewMode.singlerow);
        PTItem tile = project.getItemAt(new Point(0, 0));
        // The empty cell's position is read before the swap, because afterwards (1, 0) holds the
        // moved tile.
        Point emptyCell = project.getItemAt(new Point(1, 0)).getPosition();

        project.swapItems(new Point(0, 0), new Point(1, 0));
        assertEquals(emptyCell, tile.getPosition());
    }

    @Test
    public void aStoredProjectThatIsGoneIsSkippedAtStart() {
        // The stored uuid names no saved project; loading must still leave a current project.
        AppPreferences.instance().putString("tile_project_uuid", "gone");
        TileProjectManager.getInstance().loadSavedProject();
        assertNotNull(TileProjectManager.getInstance().getCurrentProject());
    }
}
