/*
 * Lets the user pick which reprint items of an order to resubmit. onCreate parses the order JSON
 * from the "selected_order" extra and copies its reprints and shipments into lists. It hands these
 * to PickerAdapter, which shows a header row followed by one row per reprint. Each row looks up
 * the shipment with the same attempt number. Very-late shipments show a check icon and toggle the
 * reprint's optionId in the adapter's selectedIds; not-late and late shipments open a
 * cannot-reprint dialog. The Next menu item sends the selected ids with the order id and address
 * id to SelfServiceOrderHelper, or shows an alert when none are selected.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.zalrolix.PageTemplate;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemPickerActivity extends FBYActivity {
    /**
     * The adapter holds this same list instance, so the addAll in onCreate followed by
     * notifyDataSetChanged is enough to fill the rows.
     */
    private ArrayList<OrderInfo.Reprint> items = new ArrayList<>();
    private ArrayList<OrderInfo.ShipmentInfo> shipments = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private PickerAdapter adapter;
    private OrderInfo order;
    public static final String TAG2 = "ItemPickerActivity";
    private String orderId;
    /**
     * Holds the order's addressId, which is passed as the group argument of the reprint request.
     */
    private String orderGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_deals_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.TITLE_ITEM_PICKER);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        adapter = new PickerAdapter(this, items);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setBackgroundResource(R.color.clr_white_smoke);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // A missing extra, bad JSON or a null order only prints a stack trace here, leaving the
        // list with just the header row.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String orderStr = extras.getString("selected_order");
                if (!TextUtils.isEmpty(orderStr)) {
                    JSONObject orderJSON = new JSONObject(orderStr);
                    order = (OrderInfo) OrderInfo.convertObject(orderJSON, "order");
                }
            }

            orderId = order.orderId;
            orderGroup = order.addressId;
            items.addAll(order.reprints);
            shipments.addAll(order.ships);
            adapter.notifyDataSetChanged();
            // setShipments copies into the adapter's own list rather than sharing this one.
            adapter.setShipments(shipments);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches
        // below.
        menu.add(Menu.NONE, R.string.TXT_NEXT, Menu.NONE, R.string.TXT_NEXT)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.string.TXT_NEXT:
                ArrayList<String> selectedIds = adapter.getSelectedIds();
                // The ids are optionIds of rows the user checked; they are converted to an array
                // for the helper.
                if (selectedIds != null && selectedIds.size() != 0) {
                    SelfServiceOrderHelper.getInstance().reprintWithAddressSelection(this, orderId, orderGroup, selectedIds.toArray(new String[0]));
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.ITEMPICKER_ALERT_TITLE)
                            .setMessage(R.string.ITEMPICKER_ALERT_MSG)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }

                break;
            default:
                break;
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    public static class PickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<OrderInfo.Reprint> items;
        /**
         * Maps product type ids, and negative keys for some two-quantity products, to thumbnail
         * drawable resources.
         */
        public final static androidx.collection.ArrayMap<Integer, Integer> drawableMap = PageTemplate.productDrawables;
        private ImageOptions imageOptions;
        ImageLoader imageLoader = ImageLoader.getInstance();
        private Context context;
        private ArrayList<OrderInfo.ShipmentInfo> shipments;
        /**
         * Holds the optionIds of checked rows. Only row clicks change it, and getSelectedIds
         * returns this live list to the activity.
         */
        private ArrayList<String> selectedIds;

        PickerAdapter(Context context, ArrayList<OrderInfo.Reprint> items) {
            this.context = context;
            this.items = items;
            this.shipments = new ArrayList();
            this.selectedIds = new ArrayList<>();
            this.imageOptions = new ImageOptions.Builder()
                    .setEmptyImage(R.drawable.ic_empty)
                    .setErrorImage(R.drawable.ic_error)
                    .setCacheOnDisk(true)
                    .setCacheInMemory(false)
                    .setCenterCrop(false)
                    .setPreview(true)
                    .setBitmapConfig(Bitmap.Config.RGB_565)
                    .setDisplayer(new BitmapDisplayer())
                    .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();

        }

        public void setShipments (ArrayList<OrderInfo.ShipmentInfo> shipments) {
            // Clears first, so repeated calls replace the contents rather than appending.
            this.shipments.clear();
            this.shipments.addAll(shipments);
        }

        public ArrayList<String> getSelectedIds () {
            return selectedIds;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 is the header, built in code; every other type inflates an item row.
            if (viewType == 0) {
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(context);
                textView.setText(R.string.ITEM_PICKER_HEADER);
                textView.setPadding(0, LegacyUtils.dipToPixels(18), 0, LegacyUtils.dipToPixels(18));
                textView.setTextSize(13);
                textView.setTextColor(ContextCompat.getColor(context, R.color.mybook_nocount_color));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setLayoutParams(layoutParams);
                return new HeaderViewHolder(textView);
            } else {
                View convertView = LayoutInflater.from(this.context).inflate(R.layout.activity_itempicker_list_item, parent, false);
                return new ItemPickerActivity.PickerAdapter.ItemViewHolder(convertView);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                // Position 0 is the header, so item rows are offset by one: position 3 binds
                // items.get(2).
                int offsetPos = position - 1;
                final OrderInfo.Reprint reprint = this.items.get(offsetPos);
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                // Only the first item row shows its top divider.
                holder.divider.setVisibility(offsetPos == 0 ? View.VISIBLE : View.GONE);
                try {
                    // These product types use a separate icon, keyed by a negative value, when quantity is 2
                    if ((reprint.productTypeId == 5 || reprint.productTypeId == 41 || reprint.productTypeId == 35) &&
                        reprint.quantity == 2) {
                        // Example: productTypeId 41 with quantity 2 looks up key -82. A type
                        // missing from the map makes get return null, whose unboxing throws; the
                        // catch below then leaves the thumbnail as it was.
                        holder.thumbnail.setImageResource(drawableMap.get(reprint.productTypeId * (-reprint.quantity)));
                    }
                    else {
                        holder.thumbnail.setImageResource(drawableMap.get(reprint.productTypeId));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Doubles the first space in the title, for example "Photo Book" becomes "Photo
                // Book".
                holder.infoText.setText(reprint.title.replaceFirst(" ", "  "));
                // Defaults to the first shipment's status. An empty shipments list leaves the text
                // empty.
                holder.arrivalDateText.setText(shipments.isEmpty() ? "" : shipments.get(0).status.statusText);
                // Rows are recycled, so the click listener, icon visibility and check state are
                // reset first. A reprint with no matching attempt keeps a hidden icon and no click
                // action.
                holder.rootView.setOnClickListener(null);
                holder.checkIcon.setVisibility(View.INVISIBLE);
                // The check state is derived from selectedIds, not from the holder, so a recycled
                // holder shows the right state for the reprint it now binds.
                boolean selected = selectedIds.contains(reprint.optionId);
                holder.checkIcon.setTag(selected);
                holder.checkIcon.setImageResource(selected ?
                        R.drawable.checkshoppingcarton : R.drawable.checkshoppingcartoff);
                // Uses the first shipment whose attempt matches; the break at the end of the match
                // stops the loop.
                for (final OrderInfo.ShipmentInfo shipment : shipments) {
                    if (shipment.attempt == reprint.attempt) {
                        holder.arrivalDateText.setText(shipment.status.statusText);
                        // Only very-late shipments make the check icon visible and selectable.
                        holder.checkIcon.setVisibility(shipment.status.shipState == OrderInfo.ShipState.shipped_very_late ? View.VISIBLE : View.INVISIBLE);

                        holder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            switch(shipment.status.shipState) {
                                case shipped_not_late:
                                    // Non-empty server-provided warning text wins; otherwise the
                                    // local not-late string is used with the shipment's delivered
                                    // value formatted in.
                                    SelfServiceOrderHelper.getInstance().showCannotReprintDialog((Activity)context,
                                            TextUtils.isEmpty(shipment.reprintWarningTitle)? RegionHelper.getString(R.string.DLG_TITLE_REPRINT): shipment.reprintWarningTitle,
                                            TextUtils.isEmpty(shipment.reprintWarningMessage)? String.format(RegionHelper.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), shipment.delivered) : shipment.reprintWarningMessage);
                                    break;
                                case shipped_late:
                                    // Same fallback rule as above, using the late-shipment title
                                    // and message.
                                    SelfServiceOrderHelper.getInstance().showCannotReprintDialog((Activity)context,
                                            TextUtils.isEmpty(shipment.reprintWarningTitle)? RegionHelper.getString(R.string.DLG_TITLE_REPRINT_2): shipment.reprintWarningTitle,
                                            TextUtils.isEmpty(shipment.reprintWarningMessage)? RegionHelper.getString(R.string.DLG_MSG_REPRINT_LATE): shipment.reprintWarningMessage);
                                    break;
                                case shipped_very_late:
                                    // Toggle the check icon and the selection
                                    holder.checkIcon.setTag(!((Boolean)holder.checkIcon.getTag()));
                                    holder.checkIcon.setImageResource((Boolean)holder.checkIcon.getTag() ?
                                            R.drawable.checkshoppingcarton : R.drawable.checkshoppingcartoff);
                                    if((Boolean)holder.checkIcon.getTag()) {
                                        selectedIds.add(reprint.optionId);
                                    }
                                    else if (selectedIds.contains(reprint.optionId)){
                                        selectedIds.remove(reprint.optionId);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            }
                        });
                        break;
                    }
                }
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            float rowHeight;
            View rootView;
            View divider;
            RelativeLayout purchasedIcon;
            ProgressBar loadingBar;
            ImageView thumbnail;
            CustomPhotoView photoView;
            TextView infoText;
            TextView arrivalDateText;
            ImageView checkIcon;

            ItemViewHolder(View itemView) {
                super(itemView);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)itemView.getLayoutParams();
                // Row height is screen width / 7.3 × 2.5: on a 1080 px wide screen, 1080 / 7.3 ≈
                // 147.9, and × 2.5 ≈ 369.9, truncated to 369 px. The cast works because context is
                // the hosting activity.
                layoutParams.height = (int)((LegacyUtils.getScreenWidth((FragmentActivity)context)/7.3) * 2.5);
                // Row height minus 20 dp of spacing.
                rowHeight = layoutParams.height - LegacyUtils.dipToPixels(20);

                rootView = itemView;
                divider = itemView.findViewById(R.id.slidming_menu_div_top);
                purchasedIcon = (RelativeLayout) itemView.findViewById(R.id.purchased_icon);
                loadingBar = (ProgressBar) itemView.findViewById(R.id.loading);
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                photoView= (CustomPhotoView) itemView.findViewById(R.id.img_photo1);
                infoText = (TextView) itemView.findViewById(R.id.purchased_info_gene);
                arrivalDateText = (TextView) itemView.findViewById(R.id.purchased_info_arrive_date);
                checkIcon = (ImageView)itemView.findViewById(R.id.image_arrow);
                // Starts as false so the Boolean casts in the click handler never meet a null tag.
                checkIcon.setTag(false);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            HeaderViewHolder(View itemView) {
                super(itemView);
            }

        }

        @Override
        public int getItemCount() {
            // Adds one for the header, so an empty list still shows the header row.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header; onCreateViewHolder and onBindViewHolder branch on
            // these two values.
            return position == 0 ? 0 : 1;
        }
    }
}
