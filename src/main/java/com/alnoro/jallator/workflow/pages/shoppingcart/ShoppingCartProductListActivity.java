/*
 * Shows the shopping cart as a list with one row per size of each cart item, letting the user
 * change quantities, remove rows, open an item in the editor or pick a new quantity in a dialog.
 * onCreate and ProductAdapter.rebuildRows walk Cart.getInstance() items and turn each size with a
 * nonzero count into a CartRow through buildRow, which also prices the row and adds to totalPrice.
 * The activity and its adapter share one rows list and the itemId chosen by the last click, so
 * updateListItem relies on a click handler having set itemId first. Quantity picks come back
 * through onCartAdd, which forwards them to updateListItem. When no rows remain, the list is
 * replaced by an empty message or the user is sent to SelectSizeActivity.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.selectsize.QuantityPickerDialog;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.jallator.workflow.pages.selectsize.TemplateCallback;
import com.alnoro.jallator.workflow.pages.selectsize.CartAddListener;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.LoadFailure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShoppingCartProductListActivity extends FBYActivity  implements TemplateCallback, CartAddListener
{
    /**
     * Stays null when the cart is empty at creation, because onCreate only builds the adapter in
     * the non-empty branch.
     */
    ProductAdapter adapter = null;
    private ListView listView;
    private View footerView;
    private TextView emptyMessageView;
    /**
     * The same list object is handed to ProductAdapter, so clearing or rebuilding it in the
     * adapter changes what the activity sees and the reverse.
     */
    private ArrayList<CartRow> rows;
    /**
     * Running sum of row prices, reset to 0 only in rebuildRows and adjusted by updateListItem for
     * single-row changes.
     */
    private float totalPrice;
    /**
     * Cart index of the first item that has no size keys, or -1 while none has been found; once
     * set, later rebuilds never overwrite it.
     */
    private int emptyItemIndex;
    /**
     * Row position chosen by a long click and awaiting the remove confirmation, or -1 when no
     * removal is pending.
     */
    private int pendingRemovePosition;

    //已经登录
    private boolean loggedIn = false;

    /**
     * Builds the rows from the current cart, shows either the list or the empty message, and wires
     * long-click removal; the free-print pricing inside buildRow reads Account and
     * DeveloperPreferences at this moment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shoppingcartproductlist);
        ActivityNavigator.CommonSetActionbarIcon(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.shopping_cart_product_ListView);
        rows = new ArrayList<CartRow>();
        totalPrice = 0f;
        emptyItemIndex=-1;

        // Remembered so onResume can notice a later login and reprice the rows.
        if(Account.hasLogin())
        {
            loggedIn = true;
        }
        List<CartItem> items = Cart.getInstance().getItems();

        int freeCount = Account.getFreeCount();

        //add row for each size
        int imgCounter = 0;
        // The index passed to buildRow is the 1-based position among items that have sizes: for
        // items [A sized, B sizeless, C sized], A gets 1 and C gets 3 + 0 - 1 = 2, because B
        // raised imgCounter.
        for(int i=0;i<items.size();i++){
            CartItem item = items.get(i);

            // items without any size are not counted in the row index
            if(item.getSizeKeys().size()==0)
                imgCounter++;

            boolean hasNoSize= true;
            for(String s : item.getSizeKeys()) {
                hasNoSize = false;
                // Rows with quantity 0 come back null and are skipped, so a size key with no
                // prints never shows a row.
                CartRow row = buildRow(item, s, i + 1 - imgCounter);
                if(row != null && row.quantity > 0)
                    rows.add(row);
            }
            // hasNoSize stays true only when the loop above found no size keys for this item.
            if(emptyItemIndex<0 && hasNoSize)
                emptyItemIndex = i;

        }

        emptyMessageView = (TextView) findViewById(R.id.no_products_subtotal);
        // Total prints over all items and sizes; an item list that exists but has only zero counts
        // is still treated as empty.
        int totalQuantity = 0;
        for(int i=0;i<items.size();i++) {
             CartItem item = items.get(i);

            for (String size : item.getSizeKeys()) {
                totalQuantity += item.getSizeCount(size);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.shopping_cart_top_layout);
        // The bottom layout is hidden with the empty message, so there are no actions to take on
        // an empty cart.
        if (items.size() == 0 || totalQuantity == 0) {//generated empty message if nothing in cart and hide the bottom buttons
            emptyMessageView.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);

        } else { //only show the bottom buttons when there are item(s) in cart
            emptyMessageView.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            adapter = new ProductAdapter(this, rows);

            listView.setAdapter(adapter);
            // A long click opens a one-entry menu; choosing it removes the row by setting its
            // quantity to 0.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View itemView, int pos, long rowId) {
                    final int index = pos;
                    // Kept in a field because the dialog callback runs later, after the click
                    // handler has returned.
                    pendingRemovePosition = index;

                    Resources r = getResources();
                    final String RemoveFromCart = r.getString(R.string.remove_from_cart);
                    final String[] mStrings = {RemoveFromCart };
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingCartProductListActivity.this);
                    builder.setItems(mStrings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    switch (which) {
                                        case 0: //removes item from cart
                                            // The guard stops a second click on the menu from
                                            // removing another row after the position was reset to
                                            // -1.
                                            if(pendingRemovePosition>=0 && rows.size()>0) {
                                                CartRow row = rows.get(pendingRemovePosition);
                                                CartItem item = row.item;
                                                // updateListItem finds the cart item through the
                                                // adapter's itemId, so it must be set to this row's
                                                // item before the call.
                                                adapter.setItemId(item.getItemId());
                                                // Quantity 0 with deletePhoto true removes this
                                                // size, and also removes the whole item when it has
                                                // no prints left.
                                                adapter.updateListItem(row.size,0,item.getSizeProject(row.size), pendingRemovePosition, item.getUseQuantityRecord(),  true);
                                                pendingRemovePosition = -1;
                                            }
                                            break;
                                        default:
                                            return;
                                    }
                                    dialog.dismiss();
                                }
                            });

                    // Create and show the AlertDialog that contains the
                    // items in the list
                    builder.create().show();
                    return true;
                }
            });
            pendingRemovePosition = -1;
            setTitle(R.string.str_item_list);
        }
    }

    /**
     * Logs the screen view, then, only on the change from logged out to logged in, rebuilds the
     * rows so prices reflect the account's free prints.
     */
    @Override
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCartProductList");
        try
        {
            boolean status =  Account.hasLogin();
            // The try/catch reports any exception, including one from the refresh, instead of
            // letting it stop the resume.
            if(!loggedIn && status)
            {
                loggedIn = true;
                adapter.refresh();
            }

        }catch (Exception e){
            AppLogger.sendExceptionToGA(e);
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 102 is the EditorActivity launch from a thumbnail click; rows are redrawn from
        // the existing list without being rebuilt.
        if(requestCode==102)
        {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared rows list, which the adapter also holds, and nulls the list view.
        if(rows!=null) {
            rows.clear();
            rows = null;
        }
        listView = null;
        System.gc();
    }

    /**
     * Recomputes whether the cart is empty whenever the menu is created and sets the empty-cart
     * text, so the message matches the cart even if it changed after onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        List<CartItem> items = Cart.getInstance().getItems();
        int totalQuantity = 0;
        for(int i=0;i<items.size();i++) {
            CartItem item = items.get(i);

                for (String size : item.getSizeKeys()) {
                    totalQuantity += item.getSizeCount(size);
                }

        }

        if (items.size() == 0 || totalQuantity == 0) {
            emptyMessageView.setVisibility(View.VISIBLE);
            emptyMessageView.setText(getResources().getText(R.string.empty_shopping_cart));
        }else
            emptyMessageView.setVisibility(View.GONE);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigation behaves like the back button; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.navigate_next) {
        } else if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Always returns RESULT_OK to the caller, whether or not the cart changed.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * CLEAR_TOP brings back an existing SelectSizeActivity in the task and finishes the activities
     * above it, this one included.
     */
    private void goToSelectSize(){
        Intent intent = new Intent(this, SelectSizeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Whatever configuration arrives, the screen is pinned back to portrait; any failure is only
     * logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }catch (Exception e){
            AppLogger.error(e.toString());
        }
    }

    /**
     * Callback from the quantity picker; deletePhoto is false, so reaching quantity 0 this way
     * drops the row but keeps an item with no prints left in the cart.
     */
    @Override
    public void onCartAdd(String size, int quantity, String optionId, int index, int useQuantityRecord) {
         adapter.updateListItem(size, quantity, optionId, index, useQuantityRecord,   false);
    }

    /**
     * Shows the empty state when the cart has no items or every size count sums to 0; for an empty
     * list both checks fire and showEmptyState runs twice, which is harmless.
     */
    private void updateEmptyState(){

        List<CartItem> items = Cart.getInstance().getItems();
        if (items.size() == 0) {

           showEmptyState();
        }
        int totalQuantity = 0;
        for(int i=0;i<items.size();i++) {
            CartItem item = items.get(i);

            for (String size : item.getSizeKeys()) {
                totalQuantity += item.getSizeCount(size);
            }

        }

        if (totalQuantity == 0){
            showEmptyState();
        }
    }

    /**
     * Hides the list with INVISIBLE rather than GONE, so its space stays in the layout while the
     * message shows.
     */
    private void showEmptyState(){
        emptyMessageView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
        emptyMessageView.setText(getResources().getText(R.string.empty_shopping_cart));
        if (footerView != null)
            footerView.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Opens a promo overlay whose URL comes straight from a string resource; a failure to show it
     * is only printed.
     */
    @Override
    public void onConfirm() {
        try {
            PromoOverlayDialog dialog = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    return ShoppingCartProductListActivity.this.getResources().getString(R.string.TXT_EASEL_INFO_LINK);
                }
            };
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same overlay as onConfirm, but the URL gets the client id and locale as query parameters.
     */
    @Override
    public void onCancel() {
        try {
            PromoOverlayDialog dialog = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    String url = ShoppingCartProductListActivity.this.getResources().getString(R.string.TXT_WALLET_INFO_LINK);
                    // Picks the joining character from the URL: "…/info" becomes
                    // "…/info?_app=…&_language=…", while "…/info?x=1" becomes "…/info?x=1&_app=…".
                    if(url.contains("?"))
                        url += "&_app=" + ServerUrls.getClientID() + "&_language=" + RegionHelper.getLocaleString();
                    else
                        url += "?_app=" + ServerUrls.getClientID() + "&_language=" + RegionHelper.getLocaleString();
                    return url;
                }
            };
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one size of one cart item into a row, or returns null when that size has no prints;
     * index is the item's 1-based position among sized items and decides which items get the
     * free-size discount.
     */
    private CartRow buildRow(CartItem item, String size, int index){
        CartRow row = new CartRow();
        row.item = item;
        row.imagePath = item.getPreview();
        row.size = size;
        row.optionId = item.getSizeProject(size);

        int quantity = item.getSizeCount(size);
        // Checked before any price work, so a zero count never adds to totalPrice.
        if(quantity == 0)
            return null;
        row.quantity = quantity;

        String name = item.getItemIdValue();
        // Long ids are cut to 10 characters: "ABCDEFGHIJKL" with size S becomes "ABCDEFGHIJ...
        // (S)".
        if(name.length() > 10){
            name = name.substring(0, 10) + "...";
        }
        name += " (" + size + ")";
        row.label = name;

        //加载价格信息
        if(DeveloperPreferences.isReady()){
            // Pricing only runs when DeveloperPreferences is ready; otherwise the row keeps price
            // 0 and shows as free.
            float singlePrice = DeveloperPreferences.getSinglePrice(size);
            int freeQuantity = DeveloperPreferences.getFreeNumbers(size, quantity);

            float price = 0f;
            // Only the size that SizeCatalog names as the free size gets the free-count logic; all
            // other sizes use the plain print price for the quantity.
            boolean isFreeSize = size.equals(SizeCatalog.sharedController().getFreeSizeName());
            if (isFreeSize) {
                int freeCount = Account.getFreeCount();
                // This caps freeQuantity at the account's free count: with 5 eligible and 3 free
                // it becomes 5 - (5 - 3) = 3.
                if (freeQuantity > freeCount) {
                    freeQuantity = freeQuantity - (freeQuantity - freeCount);
                }
                if (quantity > freeQuantity) {
                    // Only the first freeCount sized items get the discount: with freeCount 3,
                    // freeQuantity 3 and quantity 5, index 2 pays for 2 prints but index 4 pays
                    // for all 5.
                    int paidQuantity = index <= freeCount ? quantity - freeQuantity : quantity;
                    price = singlePrice * paidQuantity;
                    if (freeCount >= 1) {
                        item.setForce4x6Paid(0);
                    }
                } else {
                    // When every print would be free, an item past the free count is charged
                    // exactly one singlePrice, not quantity × singlePrice.
                    price = index > freeCount ? singlePrice : 0.0f;
                    if (freeCount >= 1){
                        item.setForce4x6Paid(0);
                    }
                }
            } else {
                // Non-free sizes take the quantity-based price straight from DeveloperPreferences.
                price = DeveloperPreferences.getPrintPrice(size, quantity);
            }

            // This overrides every price computed above for the free (4x6) size: only prints beyond
            // the item's use-quantity record are charged. Example: count 5, record 2 gives 3 ×
            // singlePrice; count equal to record gives 0.
            if(Account.isDuplicateFreeFeature() && size.equals(SizeCatalog.sharedController().getFreeSizeName())){
                int currentQuantity =item.getSizeCount(size);
                if(currentQuantity == item.getUseQuantityRecord())
                    price =0f;
                else
                    price  = (currentQuantity-item.getUseQuantityRecord())*singlePrice;
            }
            // totalPrice is only added to here; callers that rebuild must reset it first, as
            // rebuildRows does.
            totalPrice += price;
            row.price = price;
        }

        return row;
    }

    /**
     * Plain holder for one list row; it keeps a reference to its CartItem, so code can reach the
     * item from a row without looking it up by id.
     */
    class CartRow{
        public CartItem item;
        public String imagePath;
        public String size;
        public String optionId;
        public String label;
        public int quantity;
        public float price;//免费有可能是0，
        public CartRow() {
            quantity = 0;
            price = 0;
        }
    }

    /**
     * Renders rows and applies quantity and size changes to both the rows and the Cart singleton,
     * rebuilding the whole list when a change shifts the free-print pricing.
     */
    class ProductAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        /**
         * The same list instance as the activity's rows field.
         */
        private List<CartRow> rows;
        /**
         * Id of the cart item the next updateListItem call acts on; set by the count button,
         * thumbnail and long-click handlers.
         */
        private String itemId;

        public ProductAdapter(Context context, List<CartRow> rows) {
            inflater = LayoutInflater.from(context);
            this.rows = rows;
            itemId = "";
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        /**
         * Repeats onCreate's row building: clears rows and totalPrice, then builds a row for each
         * nonzero size of each item with the same 1-based index rule.
         */
        private void rebuildRows(boolean buildSizeSet) {

            int freeCount = Account.getFreeCount();
            rows.clear();
            totalPrice = 0;

            List<CartItem> items = Cart.getInstance().getItems();

            //add row for each size
            int imgCounter = 0;
            for(int i=0;i<items.size();i++){
                CartItem item = items.get(i);

                if(item.getSizeKeys().size()==0) {
                    imgCounter++;
                }

                int boolHasNoSize = 1;
                for(String s : item.getSizeKeys()) {
                    boolHasNoSize = 0;
                    // Every row is rebuilt because free pricing depends on each item's position,
                    // which can move after a removal.
                    CartRow row = buildRow(item, s, i + 1 - imgCounter);
                    if(row != null && row.quantity > 0)
                        rows.add(row);
                }
                if(emptyItemIndex<0 && boolHasNoSize>0)
                    emptyItemIndex = i;

            }
        }

        /**
         * Rebuilds all rows, shows the empty state if nothing is left, then redraws.
         */
        public void refresh()
        {
            this.rebuildRows(false);
            updateEmptyState();
            notifyDataSetChanged();
        }

        /**
         * Applies a new size, quantity and option to the row at index and to the cart item named
         * by itemId; quantity 0 removes the row, and emptying the list leaves for
         * SelectSizeActivity.
         */
        public void updateListItem(String size, final int quantity, String project, int index, final int useQuantityRecord,  boolean deletePhoto)
        {
            ScreenLog.debug("test", "updateListItem--->size = " + size + ", index = " + index);
            try
            {
                // Read before any change, so the later checks compare against the row's size
                // before this update.
                String originalSize = rows.get(index).size;

                // When no item matches itemId, the cart is left unchanged and only the empty-row
                // check below runs.
                CartItem cartItem =Cart.getInstance().getItemById(itemId);

                if(cartItem != null)
                {
                    cartItem.setUseQuantityRecord(useQuantityRecord);
                    // A size change adds the new size to the item and rebuilds every row instead
                    // of editing this one.
                    if(!originalSize.equalsIgnoreCase(size) )
                    {
                        cartItem.addSize(size, quantity,   true);
                        cartItem.initEditInfo(size, new PhotoEditHelper.ImageSize(cartItem.getImageWidth(), cartItem.getImageHeight()), false);

                        cartItem.setSizeProject(size, project);

                        rebuildRows(true);
                    }
                    else
                    {
                        // Kept so the total can be moved by the difference: old 2.00, new 3.50
                        // adds 1.50 to totalPrice.
                        float originalPrice = Float.valueOf(String.valueOf(rows.get(index).price).replace(",", "."));
                        float price = 0;

                        // The row is updated in place so the list shows the new count without a
                        // rebuild.
                        rows.get(index).quantity = quantity;

                        // Update price information
                        if (DeveloperPreferences.isReady())
                        {
                            // When the free (4x6) size is marked force-4x6-paid, it is priced as if
                            // one more print were ordered.
                            if (originalSize.compareToIgnoreCase(SizeCatalog.sharedController().getFreeSizeName()) == 0 &&
                                    cartItem.getForce4x6Paid() == 1)
                            {
                                // Priced as quantity + 1 prints: a quantity of 2 is charged at the
                                // print price for 3.
                                price = DeveloperPreferences.getPrintPrice(size, quantity + 1);
                            }
                            else
                            {
                                if(Account.isDuplicateFreeFeature() && size.equals(SizeCatalog.sharedController().getFreeSizeName()))
                                {
                                    if(quantity == useQuantityRecord)
                                        price =0f;
                                    else
                                        price  = (quantity-useQuantityRecord)*DeveloperPreferences.getSinglePrice(size);
                                    // In this branch the new price is added to totalPrice without
                                    // taking off originalPrice.
                                    totalPrice += price;
                                }
                                else
                                {
                                    price = DeveloperPreferences.getPrintPrice(size, quantity);
                                    // Adds only the change, keeping the running total in step
                                    // without summing every row again.
                                    totalPrice += (price - originalPrice);
                                }
                            }

                            rows.get(index).price = price;
                            rows.get(index).optionId = project;
                        }
                    }

                    // Quantity 0 drops the row and the cart tag for this size; any other quantity
                    // writes the size, edit info and option back to the item.
                    if(quantity == 0)
                    {
                        // Removal uses the row position passed in, so index must still point at
                        // the same row.
                        rows.remove(index);
                        Cart.getInstance().removeItemTag(cartItem, size);

                        // The photo itself is only dropped for a long-click removal, and only when
                        // no prints of any size are left on it.
                        if(deletePhoto && cartItem.getTotalCount()<=0)
                            Cart.getInstance().removeItem(cartItem);

                        if(rows.size()<=0)
                        {
                            ShoppingCartProductListActivity.this.goToSelectSize();
                            return;
                        }else if(originalSize.compareToIgnoreCase(SizeCatalog.sharedController().getFreeSizeName()) == 0){
                            // Removing a free-size row changes which items fall within the free
                            // count, so all rows are repriced.
                            rebuildRows(true);

                        }

                    } else {

                        // The item is updated after the row, so Cart and the list agree on this
                        // size's count.
                        cartItem.addSize(size, quantity,   true);
                        cartItem.initEditInfo(size, new PhotoEditHelper.ImageSize(cartItem.getImageWidth(), cartItem.getImageHeight()), false);

                        cartItem.setSizeProject(size, project);
                    }
                }

                // Also checked after the cart update, so a list that is empty for any reason leads
                // back to size selection rather than a blank page.
                if(rows.size()<=0)
                {
                    ShoppingCartProductListActivity.this.goToSelectSize();
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Exceptions above are only printed; the empty state and redraw still run.
            updateEmptyState();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows == null ? 0 : rows.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position itself, not the row; callers read rows directly.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Fills a cell with the size title, count button, price or free label and thumbnail, and
         * attaches click handlers that capture this position and row.
         */
        @Override
        public View getView(final int position, View view, ViewGroup group) {
            if(view == null)
                view = inflater.inflate(R.layout.shopping_cart_product_cell, group, false);
            try {
                final CartRow row = rows.get(position);
                TextView titleView = (TextView) view.findViewById(R.id.product_title);
                // Page index 0 adds the print label, 1 adds the poster label, and 2 replaces the
                // whole title with the size's own title; other values keep only the compact name.
                String productTitle = SizeCatalog.sharedController().getSizeCompactName(row.size)+" ";
                if(SizeCatalog.sharedController().getPageIndex(row.size) == 0)
                {
                    productTitle += RegionHelper.getString(R.string.TXT_PRINT);
                }
                else if(SizeCatalog.sharedController().getPageIndex(row.size) == 1)
                {
                    productTitle += RegionHelper.getString(R.string.TXT_POSTER);
                }
                else if(SizeCatalog.sharedController().getPageIndex(row.size) == 2 )
                {
                    productTitle = SizeCatalog.sharedController().getSizeTitle(row.size);
                }
                titleView.setText(productTitle);

                boolean isEaselType = SizeCatalog.isEaselType(row.size);

                final Button countButton = (Button) view.findViewById(R.id.product_count);

                final TextView priceView = (TextView) view.findViewById(R.id.product_price);

                final String size = row.size;
                // Tapping the count opens QuantityPickerDialog for this row; its result comes back
                // through onCartAdd.
                countButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty button text means no quantity has been set, so nothing happens.
                        String quantity = countButton.getText().toString();
                        quantity.trim();

                        if (quantity.equals("")) {
                            return;
                        }

                        CartItem cartItem = row.item;
                        itemId = cartItem.getItemId();

                        // Integer.parseInt throws on non-numeric text; the button only ever
                        // receives String.valueOf of a row quantity.
                        int qty = Integer.parseInt(quantity);
                        // The shown quantity is written back to the item before the picker opens,
                        // so the item holds this size when the picker's result arrives through
                        // onCartAdd.
                        cartItem.addSize(size, qty,  true);

                        cartItem.initEditInfo(size, new PhotoEditHelper.ImageSize(cartItem.getImageWidth(), cartItem.getImageHeight()), false);

                        // The row position goes in as custom_argument, and the picker gets the
                        // current count and option as starting values.
                        QuantityPickerDialog dialog = new QuantityPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putInt("custom_argument", position);
                        bundle.putInt("max", 100);
                        bundle.putDouble("price", 0.99);
                        bundle.putString("size", size);
                        // Wallet sizes are shown in groups of four, so a count of 8 opens the
                        // picker at 2.
                        if (SizeCatalog.isWalletType(size))
                            bundle.putInt("quantity", qty / 4);
                        else
                            bundle.putInt("quantity", qty);
                        // 0 selects glossy and 1 matte, matched against Cart.glossyFinish.
                        bundle.putInt("glossy_matte", row.optionId.equals(Cart.glossyFinish) ? 0 : 1);
                        // The force-paid flag is only sent for sizes other than the free size.
                        if(!size.equals(SizeCatalog.sharedController().getFreeSizeName()))
                        {
                            bundle.putInt("force4x6Paid", cartItem.getForce4x6Paid());
                        }
                        // The picker gets the cart's remaining free prints plus those already used
                        // by this item, e.g. 3 remaining and 2 used gives 5.
                        bundle.putInt("useQuantityRecord", Cart.getInstance().getRemainingFreeCount() + cartItem.getUseQuantityRecord() );
                        dialog.setArguments(bundle);
                        dialog.show(ShoppingCartProductListActivity.this.getSupportFragmentManager(),
                                "QuantityPickerDialog");
                    }
                });
                // A zero quantity leaves whatever text the recycled cell already had.
                if (row.quantity != 0) {
                    countButton.setText(String.valueOf(row.quantity));
                }
                // Rounds to cents with Locale.US so the decimal point is always '.', then parses
                // it back; 0.004 becomes "0.00" and shows as free.
                String price = String.format(Locale.US, "%.2f", row.price);

                int qty = 0;
                if (row.quantity != 0) {
                    String tmp = String.valueOf(row.quantity);
                    tmp.trim();
                    if (!tmp.isEmpty()) {
                        qty = Integer.valueOf(tmp).intValue();
                    }
                }

                price.trim();
                float pr = 0f;
                if (!price.isEmpty()) {
                    pr = Float.valueOf(price.replaceAll(",", "."));

                }

                // Free rows with no quantity get a disabled count button, so the picker can't open
                // with an empty count.
                if (pr <= 0.0) {

                    priceView.setText(RegionHelper.getString(R.string.TXT_FREE));
                    if (qty == 0)
                        countButton.setEnabled(false);
                    else
                        countButton.setEnabled(true);


                } else {
                    priceView.setText(RegionHelper.getRegionPrice(pr));
                    countButton.setEnabled(true);
                }

                // Tapping the thumbnail opens the editor for this item and size with request code
                // 102, which redraws the list on return.
                ImageView thumbnailImgView = (ImageView) view.findViewById(R.id.product_img);
                thumbnailImgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ShoppingCartProductListActivity.this, EditorActivity.class);
                        int pos = -1;
                        // CartRow does not override equals, so this finds the exact row object
                        // this cell was bound to; pos stays -1 if the list was rebuilt since then.
                        for (int i = 0; i < rows.size(); ++i) {
                            CartRow row2 = rows.get(i);
                            if (row2.equals(row)) {
                                pos = i;
                                CartItem cartItem = row2.item;
                                itemId = cartItem.getItemId();
                                break;
                            }
                        }
                        intent.putExtra("itemID", itemId);
                        intent.putExtra("item", pos);
                        intent.putExtra("size", size);
                        startActivityForResult(intent, 102);
                    }
                });

                //show loading circle while the thumbnail loads
                final ProgressBar pbar = (ProgressBar) view.findViewById(R.id.loading);
                // Loads the item's preview image into the thumbnail, hiding the image and showing
                // the spinner until loading completes.
                CartItem cartItem = row.item;
                ImageLoader.getInstance().displayIntoViewWithListener(cartItem.getPreview(), thumbnailImgView,
                        PurpleRainApp.getThumbnailDisplayOptions(),
                        new ImageLoadingListener2() {

                            // The image view is hidden so a recycled cell's old thumbnail doesn't
                            // show while the new one loads.
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                view.setVisibility(View.INVISIBLE);
                                pbar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, LoadFailure failureReason) {
                            }

                            // Swaps the spinner back for the image once the bitmap has been set.
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                pbar.setVisibility(View.INVISIBLE);
                                view.setVisibility(View.VISIBLE);
                            }

                        }

                );

            }
            catch(Exception e)
            {
                AppLogger.error(e.toString());
            }
            return view;
        }

    }


}
