/*
 * Shows the account's order history in an expandable list with a sticky header. It pages orders in
 * from the server and, when opened from the contact flow, filters them and turns item taps into
 * self-service actions. onCreateView wires up the list, adapter and click listener, then
 * loadOrders fetches the first page. Each response is merged into the orders list, which the
 * adapter reads directly, and updateOrderList filters it, refreshes the adapter and closes the
 * progress dialog. The "learn more" button fetches the next page starting from lastOrderId.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.StickyListViewHeader;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing the user's order history as an expandable list of orders and their items.
 */
public class MyOrdersFragment extends FBYBaseFragment implements StickyListViewHeader.OnGroupChangeListener {
    /**
     * Log tag used when a tapped group has no order behind it.
     */
    public static final String TAG = "MyOrdersFragment";

    /**
     * Static adapter that maps each OrderInfo to a header group and each of its items to a child
     * row; it holds the caller's list by reference, so whatever the fragment adds to or clears
     * from that list is what the adapter shows after the next notifyDataSetChanged.
     */
    private static class OrderGroupAdapter extends BaseExpandableListAdapter {

        /**
         * Same list object as the fragment's orders field, so adding, clearing and filtering
         * happen in place on the fragment side.
         */
        private ArrayList<OrderInfo> orders;
        private Context context;
        /**
         * Kept so notifyDataSetChanged can expand every group after a data change.
         */
        private ExpandableListView listView;

        /**
         * OrderGroupAdapter constructor
         *
         * @param context  The context used to inflate the rows.
         * @param orders   The Orders's OrderInfos.
         * @param listView The list whose groups are expanded on every data change.
         */
        public OrderGroupAdapter(Context context, ArrayList<OrderInfo> orders, ExpandableListView listView) {
            this.context = context;
            this.orders = orders;
            this.listView = listView;
        }

        @Override
        public int getGroupCount() {
            return orders.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return orders.get(groupPosition).items.size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getOrderItem(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getOrder(groupPosition);
        }

        public OrderInfo getOrder(int groupPosition) {
            return orders.get(groupPosition);
        }

        public OrderInfo.ItemInfo getOrderItem(int groupPosition, int childPosition) {
            return orders.get(groupPosition).items.get(childPosition);
        }

        /**
         * Ids are plain positions, so an id only identifies a group for as long as the list order
         * stays the same.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Child ids restart at 0 in every group, so a child is identified only by its group and
         * child position together.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Inflates the header row once and caches its two text views in a holder on the view's
         * tag, so recycled views skip the findViewById lookups.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_myorders_list_item_header, parent, false);
                holder = new GroupViewHolder();

                holder.orderIdView = (TextView) convertView.findViewById(R.id.order_id);
                holder.orderDateView = (TextView) convertView.findViewById(R.id.order_date);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            final OrderInfo order = getOrder(groupPosition);

            holder.orderIdView.setText(order.orderId);
            holder.orderDateView.setText(order.dateOrdered);

            //add for head onclick event
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_myorders_list_item, parent, false);
                holder = new ChildViewHolder();

                holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.loading);
                holder.generalInfo = (TextView) convertView.findViewById(R.id.purchased_info_gene);
                holder.shippingDateView = (TextView) convertView.findViewById(R.id.purchased_info_shipping_date);
                holder.arriveDateView = (TextView) convertView.findViewById(R.id.purchased_info_arrive_date);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            OrderInfo.ItemInfo item = getOrderItem(groupPosition, childPosition);

            if (getOrder(groupPosition).ships.size() > 0) {
                // Picks the shipment record for this item from the order's shipment list by
                // product type, attempt and state.
                OrderInfo.ShipmentInfo ship = OrderInfo.getShipforAttempt(item.productTypeId, item.attempt, item.state, getOrder(groupPosition).ships);

                // Doubles only the first space of the title, e.g. "Photo Book Large" becomes
                // "Photo  Book Large".
                holder.generalInfo.setText((item.title.replaceFirst(" ", "  ")));
                // 3x4 tablets get the long status text; every other device type gets the short
                // one.
                holder.shippingDateView.setText(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? ship.status.statusText : ship.status.shortStatusText);
                // The date row stays visible if either date variant exists, but the text shown is
                // still chosen by device type.
                if (ship.status.dateText != null || (ship.status.shortDateText != null)) {
                    holder.arriveDateView.setVisibility(View.VISIBLE);
                    holder.arriveDateView.setText(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? ship.status.dateText : ship.status.shortDateText);
                } else {
                    holder.arriveDateView.setVisibility(View.GONE);
                }
            } else {
                // Recycled rows may still hold another item's text, so all three fields are
                // blanked when the order has no shipments.
                holder.generalInfo.setText("");
                holder.shippingDateView.setText("");
                holder.arriveDateView.setText("");
            }

            return convertView;
        }

        /* Notice that changes in Array will affect this */
        @Override
        public void notifyDataSetChanged() {
            // After the base refresh, every group is expanded again, so all items stay on screen
            // whenever the data changes; an empty list has nothing to expand.
            super.notifyDataSetChanged();
            if (orders.size() <= 0) {
                return;
            }
            for (int i = 0; i < orders.size(); i++) {
                listView.expandGroup(i);
            }
        }

        class GroupViewHolder {
            TextView orderIdView;
            TextView orderDateView;
        }

        class ChildViewHolder {
            ProgressBar loadingBar;
            TextView generalInfo;
            TextView shippingDateView;
            TextView arriveDateView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Non-static inner class, so besides its own fields it also reads the fragment's subject and
     * calls the fragment's getActivity and startActivity; source and action are the fragment's
     * fromWhere and selectOrderState.
     */
    private class OrderClickListener implements ExpandableListView.OnChildClickListener {
        private Context context;
        private Activity activity;
        private Fragment fragment;
        private String source;
        private String action;

        public OrderClickListener(Context context, Activity activity, Fragment fragment, String source, String action) {
            this.context = context;
            this.activity = activity;
            this.fragment = fragment;
            this.source = source;
            this.action = action;
        }

        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
            try {
                OrderInfo orderInfo = (OrderInfo) expandableListView.getExpandableListAdapter().getGroup(groupPosition);
                if (orderInfo == null) {
                    ScreenLog.e(TAG, "onClick: order info = null");
                    // Returning false leaves the tap unhandled by this listener.
                    return false;
                }

                // Stored in the helper singleton before branching, so every later screen or dialog
                // can read the selected order.
                SelfServiceOrderHelper.getInstance().setSelectedOrder(orderInfo);

                // Order type 1 opens the order's URL in an external viewer and ignores which item
                // was tapped.
                if (orderInfo.orderType == 1) { //Holiday
                    TrackerHelper.sendView(getActivity(), "Holiday Card OrderHistory");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(orderInfo.url));
                    startActivity(intent);
                    return true;
                }

                OrderInfo.ItemInfo itemInfo = orderInfo.items.get(childPosition);
                // A null source also goes down the plain history path, so this is the default when
                // no origin was passed.
                if (source == null || "from_my_orders".equals(source)) {
                    Intent intent = new Intent(getActivity(), MyOrderDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // For product types 5, 41 and 35 bought in quantity 2, a negated product of
                    // type and quantity is sent instead of the type id, e.g. type 5 with quantity
                    // 2 is passed as -10; all other items pass the plain type id.
                    if ((itemInfo.productTypeId == 5 ||
                            itemInfo.productTypeId == 41 ||
                            itemInfo.productTypeId == 35) && itemInfo.quantity == 2) {
                        bundle.putInt("selected_product_type_id", itemInfo.productTypeId * -itemInfo.quantity);
                    } else {
                        bundle.putInt("selected_product_type_id", itemInfo.productTypeId);
                    }
                    bundle.putInt("selected_attempt", itemInfo.attempt);
                    bundle.putString("selected_item_id", itemInfo.id);
                    // The whole raw order JSON goes along, so the detail screen can rebuild the
                    // order without another request.
                    bundle.putString("selected_order", orderInfo.rawJson);
                    intent.putExtras(bundle);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    // The new screen slides in from the right while the current one stays still.
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else if ("from_contact_us".equals(source)) {
                    // The action comes from selectOrderState; it decides whether the tap leads
                    // toward cancelling, reprinting or changing the shipping address.
                    switch (action) {
                        case "cancel":
                            // Cancel: a reprinted order can never be cancelled; a product that is
                            // not designated gets either the cannot-cancel dialog or the contact
                            // dialog depending on state; only a designated product reaches the
                            // per-state switch below.
                            if (orderInfo.isReprinted) {
                                SelfServiceOrderHelper.getInstance().showCannotCancelDialog(activity, orderInfo.orderId);
                                return true;
                            }
                            if (!orderInfo.isDesignatedProduct) {
                                if (orderInfo.orderState == OrderInfo.OrderState.auto_sending || orderInfo.orderState == OrderInfo.OrderState.printing) {
                                    SelfServiceOrderHelper.getInstance().showCannotCancelDialog(activity, orderInfo.orderId);
                                } else {
                                    SelfServiceOrderHelper.getInstance().showCannotCancelContactDialog(activity, orderInfo.orderId);
                                }
                                return true;
                            }
                            // For designated products, shipped orders are sent to contact, orders
                            // in auto_sending can be cancelled directly, printing orders can be
                            // cancelled only with a designated vendor, and any other state opens
                            // order feedback.
                            switch (orderInfo.orderState) {
                                case shipped:
                                    SelfServiceOrderHelper.getInstance().showCannotCancelContactDialog(activity, orderInfo.orderId);
                                    break;
                                case auto_sending:
                                    SelfServiceOrderHelper.getInstance().confirmCancelOrder(activity, orderInfo.orderId);
                                    break;
                                case printing:
                                    if (orderInfo.isDesignatedVendor) {
                                        SelfServiceOrderHelper.getInstance().confirmCancelOrder(activity, orderInfo.orderId);
                                    } else {
                                        SelfServiceOrderHelper.getInstance().showCannotCancelDialog(activity, orderInfo.orderId);
                                    }
                                    break;
                                default:
                                    SelfServiceOrderHelper.getInstance().openOrderFeedback(activity, orderInfo.orderId);
                                    break;
                            }
                            break;
                        case "reprint":
                            // Reprint: the shipment for the tapped item supplies the delivered
                            // value for the dialogs and the reprint flags checked below.
                            OrderInfo.ShipmentInfo ship = OrderInfo.getShipforAttempt(itemInfo.productTypeId, itemInfo.attempt, itemInfo.state, orderInfo.ships);
                            switch (orderInfo.orderState) {
                                case printing:
                                // While an order is printing or auto_sending, the reprint is
                                // refused and the delivered value is formatted into the message.
                                case auto_sending: {
                                    SelfServiceOrderHelper.getInstance().showCannotReprintDialog(
                                            activity,
                                            RegionHelper.getString(R.string.DLG_TITLE_PRINTING),
                                            String.format(
                                                    RegionHelper.getString(R.string.DLG_MSG_PRINTING),
                                                    ship.delivered));
                                    break;
                                }
                                case shipped: {
                                    // Order of checks matters: already reprinted or no reprints
                                    // left goes to feedback first, then an empty or missing
                                    // reprint list goes to feedback tagged WISMO, and only then
                                    // does product designation pick feedback, a direct reprint or
                                    // the item picker.
                                    if (ship.canReprint) {
                                        if (orderInfo.isReprinted || Account.getRemainReprintCount() <= 0) {
                                            SelfServiceOrderHelper.getInstance().startFeedbackQuestion(activity, orderInfo.orderId, false, subject);
                                            return true;
                                        }
                                        // A null reprintsJson and the literal empty array "[]" are
                                        // both treated as no reprint options.
                                        if (orderInfo.reprintsJson == null || orderInfo.reprintsJson.equals("[]")) {
                                            SelfServiceOrderHelper.getInstance().startFeedbackQuestionWithTag(activity, orderInfo.orderId, false, subject, "WISMO");
                                            return true;
                                        }
                                        if (!orderInfo.isDesignatedProduct) {
                                            SelfServiceOrderHelper.getInstance().startFeedbackQuestion(activity, orderInfo.orderId, false, subject);
                                        } else if (orderInfo.reprints.size() == 1) {
                                            SelfServiceOrderHelper.getInstance().reprintWithAddressSelection(activity, orderInfo.orderId, orderInfo.addressId, new String[]{orderInfo.reprints.get(0).optionId});
                                        } else {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("selected_order", orderInfo.rawJson);
                                            Intent intent = new Intent(activity, ItemPickerActivity.class);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtras(bundle);

                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                        }
                                    } else {
                                        // Items that can't be reprinted get a warning whose title
                                        // and message come from the shipment when they are
                                        // non-empty, falling back to local strings; the not-late
                                        // message also formats in the delivered value.
                                        switch (ship.status.shipState) {
                                            case shipped_not_late:
                                                SelfServiceOrderHelper.getInstance().showCannotReprintDialog(
                                                        activity,
                                                        (TextUtils.isEmpty(ship.reprintWarningTitle) ? RegionHelper.getString(R.string.DLG_TITLE_REPRINT) : ship.reprintWarningTitle),
                                                        (TextUtils.isEmpty(ship.reprintWarningMessage) ? String.format(RegionHelper.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), ship.delivered) : ship.reprintWarningMessage));
                                                break;
                                            case shipped_late:
                                                SelfServiceOrderHelper.getInstance().showCannotReprintDialog(
                                                        activity,
                                                        (TextUtils.isEmpty(ship.reprintWarningTitle) ? RegionHelper.getString(R.string.DLG_TITLE_REPRINT_2) : ship.reprintWarningTitle),
                                                        (TextUtils.isEmpty(ship.reprintWarningMessage) ? RegionHelper.getString(R.string.DLG_MSG_REPRINT_LATE) : ship.reprintWarningMessage));
                                                break;
                                            default:
                                                SelfServiceOrderHelper.getInstance().startFeedbackQuestionWithTag(activity, orderInfo.orderId, false, subject, "WISMO");
                                                break;
                                        }
                                    }
                                    break;
                                }
                                // Cancelled orders go to WISMO-tagged feedback; any state not
                                // handled here does nothing, though the tap is still reported as
                                // handled.
                                case cancelled: {
                                    SelfServiceOrderHelper.getInstance().startFeedbackQuestionWithTag(activity, orderInfo.orderId, false, subject, "WISMO");
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case "shippingaddress":
                            // Address change: reprinted orders, orders that can't change address,
                            // and products that are not designated all go to order feedback before
                            // the state is checked.
                            if (orderInfo.isReprinted) {
                                SelfServiceOrderHelper.getInstance().openOrderFeedback(activity, orderInfo.orderId);
                                return true;
                            }
                            if (!orderInfo.canChangeAddress) {
                                SelfServiceOrderHelper.getInstance().openOrderFeedback(activity, orderInfo.orderId);
                                return true;
                            }
                            if (!orderInfo.isDesignatedProduct) {
                                SelfServiceOrderHelper.getInstance().openOrderFeedback(activity, orderInfo.orderId);
                                return true;
                            }
                            // Only auto_sending, or printing with a designated vendor, opens
                            // address selection for the order's current address id; every other
                            // case falls back to feedback.
                            switch (orderInfo.orderState) {
                                case printing:
                                    if (orderInfo.isDesignatedVendor) {
                                        SelfServiceOrderHelper.getInstance().selectAddressForOrder(activity, orderInfo.orderId, orderInfo.addressId);
                                    } else {
                                        SelfServiceOrderHelper.getInstance().openOrderFeedback(activity, orderInfo.orderId);
                                    }
                                    break;
                                case auto_sending:
                                    SelfServiceOrderHelper.getInstance().selectAddressForOrder(activity, orderInfo.orderId, orderInfo.addressId);
                                    break;
                                default:
                                    SelfServiceOrderHelper.getInstance().openOrderFeedback(activity, orderInfo.orderId);
                                    break;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every path that reaches this line, including a caught exception, reports the tap as
            // handled.
            return true;
        }
    }

    /**
     * Shared with the adapter; loadOrders merges pages into it and updateOrderList may filter it
     * in place.
     */
    private ArrayList<OrderInfo> orders = new ArrayList<>();
    /**
     * Origin of the screen from the arguments; "from_contact_us" turns on list filtering and the
     * self-service branches of the click listener.
     */
    private String fromWhere;
    /**
     * Passed as the subject to every feedback flow started from the reprint branch.
     */
    private String subject;
    /**
     * Id of the last order in the merged list, used as the cursor for the next page; it is taken
     * before the contact-flow filter runs.
     */
    private String lastOrderId;
    private View footerView;
    /**
     * Only the most recently received page; earlier pages live only as parsed OrderInfo objects in
     * orders.
     */
    private JSONArray ordersJson;
    private MyOrdersFragment.OrderGroupAdapter adapter;
    private StickyListViewHeader listView;
    private TextView orderIdView;
    private TextView orderDateView;
    private String selectOrderState;
    private MyOrdersFragment.OrderClickListener clickListener;
    private ProgressDialog progressDialog;
    private LiveText bannerView;

    /**
     * Builds the fragment with its arguments; the notification text is stored only when non-null,
     * so its absence is what stops showNotificationDialog, and the subject is always "Order
     * Status".
     */
    public static MyOrdersFragment newInstance(String notificationInfo, String fromWhere, String selectOrderState) {
        MyOrdersFragment fragment = new MyOrdersFragment();
        Bundle args = new Bundle();
        if (notificationInfo != null)
            args.putString("notification_info", notificationInfo);
        args.putString("from_where", fromWhere);
        args.putString("select_order_state", selectOrderState);
        args.putString("subject", "Order Status");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a pushed notification message once the view exists and records in preferences that a
     * notification dialog has been shown.
     */
    private void showNotificationDialog(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("notification_info")) {
            return;
        }
        String message = bundle.getString("notification_info");
        ScreenLog.i("GCMIntentService", "processNotification: " + message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, null);
        builder.show();

        AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Each argument falls back to null when there are no arguments or the key is missing.
        fromWhere = args != null && args.containsKey("from_where") ? args.getString("from_where") : null;
        selectOrderState = args != null && args.containsKey("select_order_state") ? args.getString("select_order_state") : null;
        subject = args != null && args.containsKey("subject") ? args.getString("subject") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The sticky header is looked up before the list, because the list needs it passed in and
        // onGroupChanged writes to its two text views.
        View view = inflater.inflate(R.layout.fragment_myorders_list, container, false);

        View stickyHeaderView = view.findViewById(R.id.stickyHeaderView);
        orderIdView = (TextView) stickyHeaderView.findViewById(R.id.order_id);
        orderDateView = (TextView) stickyHeaderView.findViewById(R.id.order_date);

        listView = (StickyListViewHeader) view.findViewById(R.id.purchased_list);
        listView.groupChangeListener = this;
        listView.setStickyHeaderView(stickyHeaderView);
        footerView = inflater.inflate(R.layout.fragment_myorders_list_foot_view, listView, false);
        // The paging footer is added before setAdapter, which older platform versions require for
        // footers to show.
        listView.addFooterView(footerView);

        ((Button) view.findViewById(R.id.btn_learn_more_orders)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the next page after the last order already held; duplicates by order id
                // are dropped when merging.
                showProgressDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
                loadOrders(lastOrderId);
            }
        });

        // The adapter gets the same orders list object, so it sees later merges without being
        // handed a new list.
        adapter = new MyOrdersFragment.OrderGroupAdapter(getContext(), orders, listView);
        listView.setAdapter(adapter);

        // The listener captures fromWhere and selectOrderState as they are at this point, so it
        // relies on onCreate having read them first.
        clickListener = new MyOrdersFragment.OrderClickListener(getContext(), getActivity(), this, fromWhere, selectOrderState);

        Button bookBtn = (Button) view.findViewById(R.id.button_create_book);
        bannerView = (LiveText) view.findViewById(R.id.myOrderTitleBanner);

        bookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the continue flag and makes sure a project exists before opening photo
                // selection, so the photo layout always has a project to work with.
                AppPreferences.instance().remove("is_continue");
                if (!TileProjectManager.getInstance().hasProjects()) {
                    TileProjectManager.getInstance().createProject();
                }
                HomeBaseFragment.startSelectPhotoLayout(getActivity());
            }
        });
        listView.setEmptyView(view.findViewById(R.id.layout_empty));
        listView.setOnChildClickListener(clickListener);

        // An empty cursor asks for the first page; the notification dialog is requested right
        // after the fetch starts, so it can appear while the progress dialog is still up.
        showProgressDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
        loadOrders("");
        showNotificationDialog(getArguments());
        return view;
    }

    @Override
    protected void release() {
        adapter = null;
        clickListener = null;
        orders.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the banner each time the screen comes back, so changes saved to preferences
        // while away show up.
        refreshBanner();
    }

    /**
     * Fetches one page of order history after the given order id, merges new orders into orders,
     * moves the paging cursor, drops the footer when the server reports nothing left, and hands
     * off to updateOrderList.
     */
    private void loadOrders(String lastOrderId) {

        // The three lateness states are always excluded; "Dormant" is excluded too unless the
        // screen came from contact-us or the action is reprint, since reprint filtering needs
        // dormant items to test.
        ArrayList<String> excludeStates = new ArrayList<>();
        excludeStates.add("Not Late");
        excludeStates.add("Late");
        excludeStates.add("Very Late");
        if (!"from_contact_us".equals(fromWhere) && !"reprint".equals(selectOrderState)) {
            excludeStates.add("Dormant");
        }

        ServerApi.getsInstance().getOrderHistory(Account.getEmail(), lastOrderId, excludeStates,
                new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject ret) {
                        try {
                            // Recreates the list if it was set to null; the adapter still points
                            // at the earlier list object.
                            if (orders == null) {
                                orders = new ArrayList<OrderInfo>();
                            }
                            ordersJson = ret.optJSONArray("orders");
                            for (int i = 0, len = ordersJson.length(); i < len; i++) {
                                JSONObject json = (JSONObject) ordersJson.get(i);
                                OrderInfo orderInfo = (OrderInfo) OrderInfo.convertObject(json, "order");
                                // The response-level "ts" value is scaled by 1000 and stored on
                                // every order of the page, e.g. 1500 becomes 1500000.
                                orderInfo.timestamp = ret.optLong("ts") * 1000;

                                boolean exist = false;
                                // Order ids are compared without regard to case, so "AB12" and
                                // "ab12" count as the same order and the copy already held is
                                // kept.
                                for (OrderInfo existInfo : orders) {
                                    if (existInfo.orderId.compareToIgnoreCase(orderInfo.orderId) == 0) {
                                        exist = true;
                                        break;
                                    }
                                }
                                if (!exist) {
                                    orders.add(orderInfo);
                                }
                            }
                            // Taken from the merged, unfiltered list, so the next page continues
                            // after the last order received even if filtering later removes it.
                            if (orders.size() - 1 >= 0) {
                                MyOrdersFragment.this.lastOrderId = orders.get(orders.size() - 1).orderId;
                            }

                            // A missing "totalLeft" reads as 0, which also removes the footer and
                            // ends paging.
                            int totalLeft = ret.optInt("totalLeft");
                            if (totalLeft <= 0 && footerView != null) {
                                listView.removeFooterView(footerView);
                            }

                            updateOrderList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onError(JSONObject ret) {
                        dismissProgressDialog();
                        Activity activity = getActivity();
                        // Falls back to the application instance when the fragment is no longer
                        // attached to an activity.
                        ToastMessage.makeText((activity == null) ? PurpleRainApp.getLastInstance() : activity,
                                ret.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * From the contact flow, keeps only orders with at least one shipment that also pass the
     * helper's test for the current action, writing the result back into the shared list. Any
     * other action value leaves the list empty. It then refreshes and expands the list, closes the
     * dialog and syncs the sticky header to the first group.
     */
    private void updateOrderList() {
        ArrayList<OrderInfo> filterOrders = new ArrayList<OrderInfo>();
        if ("from_contact_us".equals(fromWhere)) {
            switch (selectOrderState) {
                case "shippingaddress":
                    for (OrderInfo orderInfo : orders) {
                        if (orderInfo.ships.size() > 0 && SelfServiceOrderHelper.getInstance().isSendingInProgress(orderInfo)) {
                            filterOrders.add(orderInfo);
                        }
                    }
                    break;
                case "reprint":
                    for (OrderInfo orderInfo : orders) {
                        if (orderInfo.ships.size() > 0 && !SelfServiceOrderHelper.getInstance().hasDormantShippedItem(orderInfo)) {
                            filterOrders.add(orderInfo);
                        }
                    }
                    break;
                case "cancel":
                    for (OrderInfo orderInfo : orders) {
                        if (orderInfo.ships.size() > 0 && SelfServiceOrderHelper.getInstance().canReorderItem(orderInfo, null, null)) {
                            filterOrders.add(orderInfo);
                        }
                    }
                    break;
            }
            orders.clear();
            orders.addAll(filterOrders);
        }
        // The adapter refresh comes before setListsData, so every group is already expanded when
        // the sticky list takes the data.
        adapter.notifyDataSetChanged();
        listView.setListsData(adapter);
        dismissProgressDialog();
        onGroupChanged(0);
    }

    /**
     * Passing -1 for either id leaves that text out; the empty view is hidden so "no orders"
     * doesn't flash while a request is running.
     */
    private void showProgressDialog(int titleId, int messageId) {
        if (getContext() == null) return;
        String title = (titleId == -1) ? null : RegionHelper.getString(titleId);
        String message = (messageId == -1) ? null : RegionHelper.getString(messageId);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // show builds and displays a new dialog and that instance is stored, so
        // dismissProgressDialog closes the dialog currently on screen.
        progressDialog = ProgressDialog.show(getContext(), title, message);
        listView.getEmptyView().setVisibility(View.GONE);
    }

    private void dismissProgressDialog() {
        // Nothing is touched while the activity is finishing.
        if (getActivity() != null && getActivity().isFinishing()) return;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            // The empty view is shown only once loading has ended with no orders left after
            // filtering.
            listView.getEmptyView().setVisibility((orders.size() == 0) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onGroupChanged(int groupPosition) {
        OrderInfo orderInfo = orders.get(groupPosition);
        if (orderInfo != null && (!orderIdView.getText().equals(orderInfo.orderId)
                || !orderDateView.getText().equals(orderInfo.dateOrdered))) {
            orderIdView.setText(orderInfo.orderId);
            orderDateView.setText(orderInfo.dateOrdered);
        }
    }

    /**
     * Shows the banner from the JSON saved under "banners_on_order_page"; a missing value or
     * unparseable JSON hides it instead.
     */
    public void refreshBanner() {
        if (bannerView == null) return;

        String banners = AppPreferences.instance().getString("banners_on_order_page", (String) null);
        if (banners != null) {
            try {
                final JSONObject json = new JSONObject(banners);
                // Only the "emergency_banner" entry of the stored JSON is handed to the banner
                // view.
                bannerView.setContent(json, "emergency_banner");
                bannerView.setVisibility(View.VISIBLE);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bannerView.setVisibility(View.GONE);
    }
}
