/*
 * Walks the Cart singleton's items by cartItemIndex. Previous, next and the jump methods all go
 * through showItem, which ignores out-of-range indexes. A size tapped on SizeBarManager's bars
 * opens QuantityPickerDialog seeded with the item's current count, and onCartAdd writes the result
 * into the CartItem and refreshes the bars. Checkout runs two checks in order, low resolution then
 * items without prints. Either check can stop to show a dialog holding this activity before
 * ShoppingCartActivity opens and this screen finishes.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.fptiles.ww.R;

import java.util.List;

/**
 * Size and quantity of the cart's photos, one photo at a time: the size bars pick a size, the quantity
 * picker its count (onCartAdd). Checkout warns about photos with too few pixels for a chosen size and
 * about photos without prints, then goes on to the shopping cart.
 */
public class SelectSizeActivity extends FBYActivity implements CartAddListener, TemplateCallback {

    /**
     * Changed only by showItem, and only after the index is checked, so it stays inside the cart
     * while the cart is unchanged.
     */
    private int cartItemIndex = 0;
    private SizeBarManager barManager;
    private TextView indexView;
    private ImageView photoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_size);
        setTitle(R.string.TXT_SELECT_SIZE_TITLE);
        indexView = findViewById(R.id.selectsize_index);
        photoView = findViewById(R.id.selectsize_photo);
        findViewById(R.id.selectsize_previous).setOnClickListener(v -> showItem(cartItemIndex - 1));
        findViewById(R.id.selectsize_next).setOnClickListener(v -> showItem(cartItemIndex + 1));
        findViewById(R.id.selectsize_checkout).setOnClickListener(v -> checkout());
        barManager = new SizeBarManager();
        barManager.setupBars(this, (LinearLayout) findViewById(R.id.selectsize_bars), 1);
        showItem(0);
    }

    private List<CartItem> items() {
        return Cart.getInstance().getItems();
    }

    /** The index of the cart item on screen. */
    public int getCartItemIndex() {
        return cartItemIndex;
    }

    public CartItem getCartItem(int index) {
        List<CartItem> items = items();
        // Null for any out-of-range index, including every index of an empty cart.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    private void showItem(int index) {
        // Previous on the first item (index -1) or next on the last is a no-op. With an empty
        // cart, the onCreate call leaves the views blank.
        if (getCartItem(index) == null) {
            return;
        }
        cartItemIndex = index;
        CartItem item = getCartItem(index);
        // For example, the third of five items reads "3 / 5".
        indexView.setText((index + 1) + " / " + items().size());
        // Without a bitmap the previous item's picture stays on screen.
        if (item.getSelectedPhoto() != null && item.getSelectedPhoto().getBitmap() != null) {
            photoView.setImageBitmap(item.getSelectedPhoto().getBitmap());
        }
        barManager.updateBarVisibility(this, index);
    }

    /** A size picked on a bar: the quantity picker opens for it, starting at the item's count of that size. */
    public void selectSize(String size) {
        CartItem item = getCartItem(cartItemIndex);
        if (item == null) {
            return;
        }
        int qty = item.getSizeCount(size);
        QuantityPickerDialog dialog = new QuantityPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("custom_argument", cartItemIndex);
        bundle.putInt("max", 100);
        bundle.putString("size", size);
        // Wallet sizes are counted in packs of four by integer division. For example, 8 prints
        // open at 2, and 6 open at 1.
        bundle.putInt("quantity", SizeCatalog.isWalletType(size) ? qty / 4 : qty);
        bundle.putInt("force4x6Paid", item.getForce4x6Paid());
        // Adds the cart's remaining free count to what this item already used. For example, 3
        // remaining plus 2 recorded offers 5.
        bundle.putInt("useQuantityRecord", Cart.getInstance().getRemainingFreeCount() + item.getUseQuantityRecord());
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "QuantityPickerDialog");
    }

    @Override
    public void onCartAdd(String size, int quantity, String finish, int index, int useQuantityRecord) {
        // Uses the index the dialog reports, not cartItemIndex. An index no longer in the cart is
        // dropped.
        CartItem item = getCartItem(index);
        if (item == null) {
            return;
        }
        item.addSize(size, quantity, true);
        item.setSizeProject(size, finish);
        barManager.updateBarVisibility(this, index);
    }

    /** Easel sizes: the easel note. */
    @Override
    public void onConfirm() {
        showEaselHelp();
    }

    /** Wallet sizes: the picker counts packs of four. */
    @Override
    public void onCancel() {
        new AlertDialog.Builder(this).setMessage(RegionHelper.getString(R.string.TXT_SELECT_SIZE_NUMBER))
                .setPositiveButton(R.string.TXT_OK, null).show();
    }

    public void showEaselHelp() {
        new AlertDialog.Builder(this).setTitle(R.string.DLG_TITLE_EX_SHIPPING_EASEL)
                .setMessage(R.string.DLG_TEXT_EX_SHIPPING_EASEL).setPositiveButton(R.string.TXT_OK, null).show();
    }

    private boolean isLowResolution(CartItem item) {
        // An unknown dimension of 0 makes shortSide 0, and the shortSide > 0 test then skips the
        // item. For example, 1200x800 for a size needing 1000 is flagged because 800 < 1000.
        int shortSide = Math.min(item.getImageWidth(), item.getImageHeight());
        for (String size : item.getSizeKeys()) {
            SizeCatalog.SizeDescription sd = SizeCatalog.sharedController().findSize(size);
            // Only sizes with prints ordered and known to the catalog are checked.
            if (item.getSizeCount(size) > 0 && sd != null && shortSide > 0 && shortSide < sd.resolution) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the first flagged item; with none, the screen stays where it is.
     */
    public void jumpToLowResolutionItem() {
        for (int i = 0; i < items().size(); i++) {
            if (isLowResolution(items().get(i))) {
                showItem(i);
                return;
            }
        }
    }

    public void jumpToFirstEmpty() {
        for (int i = 0; i < items().size(); i++) {
            if (items().get(i).getTotalCount() <= 0) {
                showItem(i);
                return;
            }
        }
    }

    /** Photos too small for a chosen size are warned about first (its checkout goes on to onCheckoutClicked). */
    private void checkout() {
        // One flagged item anywhere in the cart is enough to stop checkout here. The dialog gets
        // this activity directly through its field.
        for (CartItem item : items()) {
            if (isLowResolution(item)) {
                LowResolutionAlertDialog dialog = new LowResolutionAlertDialog();
                dialog.activity = this;
                dialog.show(getSupportFragmentManager(), "LowResolutionAlertDialog");
                return;
            }
        }
        onCheckoutClicked();
    }

    /** Photos without prints are warned about (its checkout goes on to shipping anyway). */
    public void onCheckoutClicked() {
        for (CartItem item : items()) {
            if (item.getTotalCount() <= 0) {
                NoQuantityAlertDialog dialog = new NoQuantityAlertDialog();
                dialog.activity = this;
                dialog.show(getSupportFragmentManager(), "NoQuantityAlertDialog");
                return;
            }
        }
        openShipping();
    }

    public void openShipping() {
        startActivity(new Intent(this, ShoppingCartActivity.class));
        // Finishing means going back from the cart does not return to this screen.
        finish();
    }
}
