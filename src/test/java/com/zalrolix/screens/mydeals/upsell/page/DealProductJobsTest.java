package com.zalrolix.screens.mydeals.upsell.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.zalrolix.DealsManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.TestMediaStore;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.product.CanvasFragment;
import com.zalrolix.screens.upload.MDUploadingProgressActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J30: a deal product (the canvas) designed with a photo from the gallery and added to the order. */
@RunWith(RobolectricTestRunner.class)
public class DealProductJobsTest {

    @Before
    public void setUp() throws Exception {
        // The US edition (the backend calls carry the country; prices show in dollars).
        AppContext.setCountry(Country.COUNTRY_US);
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        // As after a finished deal flow: no photo, offer or deal cart left by an earlier test in this process.
        DealsManager.getInstance().resetUpsell();
        DealsManager.getInstance().clearCart();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SelectPhotoFragment.PHOTO_PERMISSION);
        // The picker opens its folders (not the album a former pick used).
        BaseGalleryProvider.clearLatestSelectInfo();
        TestMediaStore.install();
        File beach = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dcim/beach.jpg");
        beach.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(beach)) {
            Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TestMediaStore.add(beach, "1", "Camera");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Intent started(Class<?> screen) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        fail(screen.getSimpleName() + " was not started");
        return null;
    }

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    @Test
    public void j30_aCanvasIsDesignedWithAGalleryPhotoAndAddedToTheOrder() throws Exception {
        // The deal catalog and prices from the stand-in, as the deals load them.
        boolean[] loaded = {false};
        PriceManager.getInstance().loadProducts(new ApiCallback() {
            public void onSuccess(Object data) {
                loaded[0] = true;
            }

            public void onFailure(String error) {
            }

            public void onFinish() {
            }
        });
        waitFor(() -> loaded[0]);

        // The order's answer carries the canvas deal: the deals manager opens its welcome, whose button opens the designer.
        Activity order = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        JSONObject answer = new JSONObject().put("post_upsell", new JSONObject().put("products", new JSONArray().put("canvas_8x10")).put("ui", "canvas"));
        MyDealsUpsellManager.getInstance().openUpsell(order, answer);
        MDFullScreenImageActivity welcome = Robolectric.buildActivity(MDFullScreenImageActivity.class, started(MDFullScreenImageActivity.class)).setup().get();
        welcome.findViewById(R.id.action_button).performClick();
        MDUpsellActivity page = Robolectric.buildActivity(MDUpsellActivity.class, started(MDUpsellActivity.class)).setup().get();
        layout(page.getWindow().getDecorView());
        CanvasFragment canvas = (CanvasFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertNotNull(canvas);
        waitFor(() -> {
            layout(page.getWindow().getDecorView());
            return canvas.getView().findViewById(R.id.layout_photo_area) != null && canvas.getView().findViewById(R.id.layout_photo_area).hasOnClickListeners();
        });

        // The empty photo area opens the picker; the gallery photo is picked.
        canvas.getView().findViewById(R.id.layout_photo_area).performClick();
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, started(SelectPhotoActivity.class)).setup().get();
        RecyclerView grid = picker.getWindow().getDecorView().findViewById(com.zalrolix.fplib.R.id.photoGrid);
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        waitFor(() -> items.getAlbumCount() == 1);
        tap(grid, items, "Camera");
        waitFor(() -> items.getPhotoCount() == 1);
        tap(grid, items, "beach.jpg");

        // The photo (read on the picker's side first) goes to the cart and sits in the canvas, ready to crop.
        waitFor(() -> MyDealsUpsellManager.getInstance().getCurrentCartItem() != null
                && String.valueOf(MyDealsUpsellManager.getInstance().getCurrentCartItem().getPreview()).endsWith("beach.jpg"));
        MDCart.MDCartItem photo = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        waitFor(() -> {
            layout(page.getWindow().getDecorView());
            return canvas.getView().findViewById(R.id.add_button).isEnabled();
        });

        // Added with its quantity: the canvas goes to the cart and the photos to the upload.
        canvas.getView().findViewById(R.id.add_button).performClick();
        assertEquals(1, photo.getUpsellCount("canvas_8x10"));
        assertNotNull(photo.getEditMeta("canvas_8x10"));
        Bundle jump = started(MDUploadingProgressActivity.class).getBundleExtra("jumpParam");
        assertEquals(ProductType.CANVAS_SHIP, jump.getSerializable("INTENT_PARAM_PRODUCT"));
    }

    public static void tap(RecyclerView grid, PhotoAlbumRecycleViewAdapter items, String name) throws InterruptedException {
        int position = -1;
        for (int i = 0; i < items.getItemCount() && position < 0; i++) {
            if (items.getItem(i) != null && name.equals(items.getItem(i).name)) {
                position = i;
            }
        }
        final int at = position;
        // Cells take taps once their thumbnail shows.
        waitFor(() -> {
            layout(grid);
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(at);
            BorderImageView border = holder == null ? null : holder.itemView.findViewById(com.zalrolix.fplib.R.id.border_image);
            return holder != null && (border == null || border.canSelected());
        });
        grid.findViewHolderForAdapterPosition(at).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
