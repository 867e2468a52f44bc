/*
 * Shows the self-service screen for one past order. onCreate parses the order JSON and selected
 * item from the launching intent and derives the shipment for the chosen attempt. It then builds a
 * list of shipping rows, a list of order actions, the cover preview and a springboard of links to
 * other apps. Click listeners send each action through SelfServiceOrderHelper or to other screens,
 * and several actions first re-fetch the order history to refresh the readiness flags kept in
 * fields. The reorder response loaded at startup supplies both the extra reorder buttons and the
 * cart JSON that is restored on reorder. Invoice downloads go through Retrofit and a worker
 * thread, and permission results re-enter the same invoice methods.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.common.NetworkHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.PermissionHelper;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.ItemInfo;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.OrderState;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.ShipState;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.ShipStatusText;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.ShipmentInfo;
import com.alnoro.jallator.workflow.pages.addressbook.AddressCellView;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.view.SpringBoardItemView;
import com.alnoro.jallator.workflow.pages.orderconfirm.view.SpringboardController;
import com.alnoro.jallator.workflow.pages.reviewphoto.ReviewPhotoActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileUtils2;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fptiles.ww.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderDetailActivity extends FBYActivity implements AlbumPhotoLoader.Callback2 {
	private static final String TAG3 = "MyOrderDetailActivity";

	/**
	 * Static, so the width that setupCoverView computes is shared by every instance; it holds 500
	 * until a cover is first laid out.
	 */
	private static int    coverWidth      = 500;

	/**
	 * Labels for the top container, one row per entry in this order. The -1 entry is not a string
	 * id: onCreate treats any entry other than edit and track as the address row, so it produces
	 * the address cell. The index of each entry is what ProductActionClickListener receives.
	 */
	private int[]         shippingLabels  = new int[] {

		-1,
		R.string.TXT_EDIT_SHIPPING,

		R.string.TXT_TRACK_MY_ORDER, };

	/**
	 * Labels for the order action list, shown in this order when their conditions pass.
	 * OrderActionClickListener receives the index, and onCreate relies on index 1 being the
	 * late-order label when it swaps in other text. Server reorder buttons are inserted after the
	 * visible entries among the first five.
	 */
	private int[]         contactLabels   = new int[] {
		R.string.TXT_CANCEL_MY_ORDER,
		R.string.TXT_MYORDER_LATE,
		R.string.CONTACT_US_PHOTO_BOOK_PROBLEM,
		R.string.TXT_ORDER_DETAILS,
		R.string.TXT_PREVIEW,
		R.string.TXT_ADD_GIFT_MESSAGE,
		R.string.TXT_SEND_TO_FRIENDS,
		R.string.TXT_REORDER_PRINTS,
		R.string.TXT_DOWNLOAD_INVOICE,
		R.string.TXT_EMAIL_INVOICE,
		R.string.TXT_REPRINT_MAGICE_LEVEL,
		R.string.TXT_REPRINT_ADHESIVES };

	/**
	 * Counts the visible buttons among cancel, late, problem, order details and preview.
	 * loadReorderOptions inserts its buttons at this index so they sit right after those.
	 */
	private int           contactCount    = 0;
	private long          orderTimestamp  = 0;

	private Context       context;
	/**
	 * Copied from orderInfo in onCreate. printableReady, isAlbumReady and isReprinted are
	 * overwritten from the order history response in onActionSelected and ReorderClickListener, so
	 * a later click sees the refreshed server values.
	 */
	private boolean       canCancel       = false;
	private boolean       isEditable      = false;
	private boolean       isShippable     = false;
	private boolean       printableReady  = false;
	private boolean       isAlbumReady    = false;
	private boolean       isReprinted     = false;
	private LinearLayout  buttonsContainer;
	private LinearLayout  buttons2Container;
	private LinearLayout  coverContainer;
	private LinearLayout  bookCoverContainer;
	private LinearLayout  bookInfoContainer;
	/**
	 * Created once by showProgress and reused for every later progress message on this screen.
	 */
	private ProgressDialog progressDialog;
	private TextView      previewView;
	private ProgressBar   loadingBar;
	private ImageView     coverImage;
	private FrameLayout   coverOnlineFrame;
	private AddressCellView addressCell;
	private LinearLayout  springBoardContainer;
	private ViewGroup     photobookLinkContainer;
	private ViewGroup     freeprintLinkContainer;
	private ViewGroup     cardLinkContainer;
	private ViewGroup     inkLinkContainer;
	private ViewGroup     giftLinkContainer;
	private SpringBoardItemView pbSpringBoardItem;
	private SpringBoardItemView fpSpringBoardItem;
	private SpringBoardItemView fcSpringBoardItem;
	private SpringBoardItemView inkSpringBoardItem;
	private SpringBoardItemView giftSpringBoardItem;

	private String        orderId;
	private String        orderTitle;
	private String        addressId;
	private String        bookName;
	private String        coverUrl;
	/**
	 * Holds an empty string, not null, after a history refresh that finds a JSON null album_id.
	 * The preview and reorder paths test for empty.
	 */
	private String        albumId;
	private String        shipmentAddress;
	private String        expectedDate;
	private String        isPrintableReady;
	/**
	 * Reprint options as JSON text. onActionSelected treats null or the literal "[]" as having no
	 * options.
	 */
	private String        pssOptions;

	/**
	 * Product type, item id and shipment attempt from the intent. Together they pick the item
	 * through findSelectedOption and the shipment through getShipforAttempt.
	 */
	private int           productTypeId;
	private String        selectedItemId;
	private int           selectedAttempt;
	private boolean       contactEnabled;
	private boolean       reprintEnabled;
	private long          reprintCount;
	private long          attemptCount;

	/**
	 * Cart JSON from the reorder response, which ReorderClickListener restores into the cart. It
	 * stays null until loadReorderOptions succeeds.
	 */
	private JSONObject    cartJson;

	/**
	 * Defaults let the views be built even when no order JSON arrives. onCreate replaces both when
	 * the intent carries a parseable order.
	 */
	private OrderInfo     orderInfo     = new OrderInfo();
	private ShipmentInfo shipInfo      = new ShipmentInfo();

	/**
	 * Set when a reorder starts. onBackPressed then logs the cart change and runs the app's back
	 * navigation once, clearing the flag.
	 */
	private boolean       returnToHome  = false;
	/**
	 * Last code passed to onActionSelected, or -1 before any. goToShippingAddress reads it to
	 * choose between opening the cart (1) and the address book (3).
	 */
	private int           pendingAction = -1;

	/**
	 * Tags set on the rows so the background pass in onCreate can tell the track row (green
	 * bottom) and the address row (order-detail styles) from the others.
	 */
	private String        trackTag      = "track_tag";
	private String        shippingTag   = "shipping_tag";

	/**
	 * Updated in setupCoverView from the display size and in onConfigurationChanged on rotation.
	 */
	private boolean       isLandscape;

	/**
	 * Handles a tap on a row in the top container. position indexes shippingLabels, so the switch
	 * runs on the label of the tapped row.
	 */
	public class ProductActionClickListener implements View.OnClickListener {

		private int position = 0;

		public ProductActionClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ScreenLog.debug(TAG3, "onClick: " + this.position);

			// Edit shipping falls back to the feedback screen unless the order is not reprinted,
			// allows an address change and is a designated product. Of those orders, only
			// auto_sending ones, or printing ones with a designated vendor, open the address
			// picker with the current address id.
			switch (shippingLabels[position]) {
			case R.string.TXT_EDIT_SHIPPING:
				if (isReprinted) {
					SelfServiceOrderHelper.getInstance().openOrderFeedback(MyOrderDetailActivity.this,
							orderId);
					return;
				}
				if (!orderInfo.canChangeAddress) {
					SelfServiceOrderHelper.getInstance().openOrderFeedback(MyOrderDetailActivity.this,
							orderId);
					return;
				}
				if (!orderInfo.isDesignatedProduct) {
					SelfServiceOrderHelper.getInstance().openOrderFeedback(MyOrderDetailActivity.this,
							orderId);
					return;
				}
				switch (orderInfo.orderState) {
				case auto_sending:
					SelfServiceOrderHelper.getInstance().selectAddressForOrder(MyOrderDetailActivity.this,
							orderId, addressId);
					break;
				case printing:
					if (orderInfo.isDesignatedVendor)
						SelfServiceOrderHelper.getInstance().selectAddressForOrder(MyOrderDetailActivity.this,
								orderId, addressId);
					else
						SelfServiceOrderHelper.getInstance().openOrderFeedback(MyOrderDetailActivity.this,
								orderId);
					break;
				default:
					SelfServiceOrderHelper.getInstance().openOrderFeedback(MyOrderDetailActivity.this,
							orderId);
					break;
				}
				break;
			case R.string.TXT_TRACK_MY_ORDER:
				// One tracking number opens tracking at once. Several open a context menu whose
				// item ids are list indices (see onCreateContextMenu), and none does nothing.
				if (shipInfo.trackingNoList.size() == 1)
					SelfServiceOrderHelper.getInstance().openTrackShipment(MyOrderDetailActivity.this,
							shipInfo.trackingNoList.get(0), orderId);
				else if (shipInfo.trackingNoList.size() > 1) {
					registerForContextMenu(v);
					v.showContextMenu();
				}
				break;
			}

			// The menu is already open at this point. Unregistering removes the long-press trigger
			// that registerForContextMenu added, so only the tap path opens the menu.
			unregisterForContextMenu(v);
		}

	}

	/**
	 * Handles one server-provided reorder option. The constructor takes option_type, target_screen
	 * and the option id from a pss_list entry.
	 */
	public class ReorderClickListener implements View.OnClickListener {
		private String actionId;
		private String targetType;
		private String targetValue;

		public ReorderClickListener(String action, String t, String v) {
			this.actionId = action;
			this.targetType = t;
			this.targetValue = v;
		}

		@Override
		public void onClick(View v) {
			// When the album is already ready this navigates at once. Otherwise it re-fetches the
			// order history to refresh readiness, then navigates or shows a "not ready yet"
			// dialog.
			if (isAlbumReady) {
				navigateAfterReorder();
			}
			else {
				showProgress("", RegionHelper.getString(R.string.DLG_TEXT_REORDER));
				ServerApi.getsInstance().getOrderHistory(Account.getEmail(), "", null,
						new ServerApi.ApiCallback() {
							@Override
							public void onSuccess(JSONObject json) {
								try {
									dismissProgress();
									JSONArray ordersArray = json.optJSONArray("orders");
									// Looks for this order by case-insensitive id. When it is
									// found, the readiness flags, album id and orderInfo are
									// replaced from that entry and the scan stops; with no match
									// the old values remain.
									for (int i = 0; i < ordersArray.length(); i++) {
										JSONObject order = (JSONObject) ordersArray.get(i);
										String id = order.optString("id");
										if (orderId != null && orderId.equalsIgnoreCase(id)) {
											printableReady = order.optBoolean("is_printable_ready");
											isAlbumReady = order.optBoolean("is_album_ready");
											isReprinted = order.optBoolean("is_reprinted");
											// isNull is checked first because org.json's optString
											// returns the text "null" for a JSON null, and this
											// keeps albumId empty instead.
											albumId = !order.isNull("album_id") ? order.optString("album_id", "") : "";
											orderInfo = (OrderInfo) OrderInfo.convertObject(order, "order");
											if (orderInfo != null)
												SelfServiceOrderHelper.getInstance().setSelectedOrder(orderInfo);
											pssOptions = orderInfo.reprintsJson;
											break;
										}
									}
									if (isAlbumReady) {
										navigateAfterReorder();
										return;
									}
									new AlertDialog.Builder(MyOrderDetailActivity.this)
											.setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
											.setMessage(R.string.DLG_MSG_GENERATE_REORDER)
											.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).create().show();
								} catch (Exception e) {
									e.printStackTrace();
									dismissProgress();
								}
							}

							@Override
							public void onError(JSONObject json) {
								dismissProgress();
							}
						});
			}
		}

		/**
		 * Logs the cart change, runs the app's default back navigation, restores the cart from the
		 * saved reorder JSON and sets the order's address before opening the target. "checkout"
		 * opens the cart with the option id. "design" opens the magic level screen only when
		 * target_screen is add_magic_level, and any other action id only restores the cart.
		 */
		private void navigateAfterReorder() {
			AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(),
					AnalyticsTracker.CartChangeReason.REASON_SELF_SERVICE);
			PurpleRainApp.getLastInstance()
			.handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);
			Cart.getInstance().restoreFromJson(cartJson);

			// The address is selected in the address book and then read back from it, so the cart
			// gets the book's own entry for that id.
			Account.getAddressBook().selectAddress(orderInfo.addressId);
			ShippingAddress address = Account.getAddressBook().getSelectedAddress();
			Cart.getInstance().setShippingAddress(address);
			if ("checkout".equals(this.actionId))
				SelfServiceOrderHelper.getInstance().openShoppingCart(MyOrderDetailActivity.this, this.targetValue,
						orderId);
			else if ("design".equals(this.actionId)) {
				if ("add_magic_level".equals(this.targetType)) {
					Intent intent = new Intent(MyOrderDetailActivity.this, AddMagicLevelActivity.class);
					intent.putExtra("actionId", targetValue);
					intent.putExtra("pssOrderId", orderId);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Handles a tap on the order action list; position indexes contactLabels.
	 */
	public class OrderActionClickListener implements View.OnClickListener {

		private int position = 0;

		public OrderActionClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ScreenLog.debug(TAG3, "onClick: " + this.position);
			switch (contactLabels[this.position]) {
			case R.string.CONTACT_US_PHOTO_BOOK_PROBLEM:
				Intent i = new Intent(MyOrderDetailActivity.this, FeedbackQuestionActivity.class);
				i.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
				i.putExtra("priority", "High");
				i.putExtra("subject", "Order Problem");
				i.putExtra("type", "Other");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				break;
			// Reprinted orders get the cannot-cancel dialog. Non-designated products get the
			// contact variant unless they are still auto_sending or printing. Designated products
			// can be cancelled while auto_sending or on_hold, or while printing with a designated
			// vendor; shipped orders get the contact dialog and any other state opens feedback.
			case R.string.TXT_CANCEL_MY_ORDER:
				if (isReprinted) {
					SelfServiceOrderHelper.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this,
							orderId);
					return;
				}
				if (!orderInfo.isDesignatedProduct) {
					if (orderInfo.orderState != OrderState.auto_sending
							&& orderInfo.orderState != OrderState.printing) {
						SelfServiceOrderHelper.getInstance().showCannotCancelContactDialog(MyOrderDetailActivity.this,
								orderId);
					}
					else
						SelfServiceOrderHelper.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this,
								orderId);

					return;
				}

				switch (orderInfo.orderState) {
				case auto_sending:
				case on_hold:
					SelfServiceOrderHelper.getInstance().confirmCancelOrder(MyOrderDetailActivity.this,
							orderId);
					break;
				case printing:
					if (orderInfo.isDesignatedVendor)
						SelfServiceOrderHelper.getInstance().confirmCancelOrder(MyOrderDetailActivity.this,
								orderId);
					else
						SelfServiceOrderHelper.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this,
								orderId);
					break;
				case shipped:
					SelfServiceOrderHelper.getInstance().showCannotCancelContactDialog(MyOrderDetailActivity.this,
							orderId);
					break;
				default:
					SelfServiceOrderHelper.getInstance().openOrderFeedback(MyOrderDetailActivity.this,
							orderId);
					break;
				}

				break;
			// Several rows reuse onActionSelected: 2 is the late-order contact flow and 1 is
			// reprints. Preview uses 0, but only for product types 35 and 41.
			case R.string.TXT_MYORDER_LATE:
				onActionSelected(2);
				break;
			case R.string.TXT_ORDER_DETAILS:

				Intent summaryIntent = new Intent(MyOrderDetailActivity.this, OrderSummaryActivity.class);
				summaryIntent.putExtra("orderId", orderId);
				summaryIntent.putExtra("bookName", bookName);
				summaryIntent.putExtra("fromSelfService", true);
				summaryIntent.putExtra("HIDE_TRACK_BTN", true);
				startActivity(summaryIntent);
				break;
			case R.string.TXT_PREVIEW:
				if (productTypeId == 35 || productTypeId == 41)
					onActionSelected(0);
				break;
			case R.string.TXT_REORDER_PRINTS:
				onActionSelected(1);
				break;
			// Both gift labels open the same editor. When the order has no recipient, the first
			// and last name on its shipping address are used, joined by a space. When it has no
			// sender, the account's first and last name are used.
			case R.string.TXT_ADD_GIFT_MESSAGE:
			case R.string.TXT_UPDATE_GIFT_MESSAGE:
				Intent intent = new Intent(MyOrderDetailActivity.this, EditGiftMessageActivity.class);
				intent.putExtra("orderId", orderInfo.orderId);
				String giftName = orderInfo.giftRecipient;
				if (TextUtils.isEmpty(giftName)) {
					ShippingAddress address = AddressManager.getInstance().getAddressById(orderInfo.addressId);
					if (address != null) {
						giftName = address.getFirstName() + " " + address.getLastName();
					}
				}
				intent.putExtra("giftName", giftName);
				intent.putExtra("giftMessage", orderInfo.giftMessage);
				String gift_from = orderInfo.giftFrom;
				if (TextUtils.isEmpty(gift_from)) {
					gift_from = Account.getAccountFirstName() + " " + Account.getAccountLastName();
				}
				intent.putExtra("giftFrom", gift_from);
				intent.putExtra("giftMessageMaxLimit", orderInfo.giftMessageMaxLimit);
				startActivity(intent);
				break;
			case R.string.TXT_SEND_TO_FRIENDS:
				onActionSelected(3);
				break;
			// Without write permission, both storage permissions are requested with code 1, and
			// onRequestPermissionsResult then calls saveInvoiceImage again. Email uses code 2 the
			// same way.
			case R.string.TXT_DOWNLOAD_INVOICE:
				if (PermissionHelper.getInstance().hasPermission(MyOrderDetailActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					saveInvoiceImage();
				}
				else
					PermissionHelper.getInstance().requestPermissions(MyOrderDetailActivity.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 1, true);
				break;
			case R.string.TXT_EMAIL_INVOICE:
				if (PermissionHelper.getInstance().hasPermission(MyOrderDetailActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					emailInvoice();
				}
				else
					PermissionHelper.getInstance().requestPermissions(MyOrderDetailActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 2,
							true);
				break;
			case R.string.TXT_REPRINT_MAGICE_LEVEL:
				// Blocked when the order does not allow it or its id is already in the helper's
				// adhesive id list. Otherwise a confirmation dialog submits a reprint of quantity
				// 1 with the order's magic level option.
				if (!orderInfo.canReprintMagicLevel || SelfServiceOrderHelper.getInstance().getAdhesiveIds().contains(orderInfo.orderId)) {
					SelfServiceOrderHelper.getInstance().showMessageDialog(MyOrderDetailActivity.this, RegionHelper.getString(R.string.TXT_SELF_SERVICE_MSG), RegionHelper.getString(R.string.TXT_ADHESIVES_MAGIC_TITLE));
					return;
				}

				SelfServiceOrderHelper.getInstance().confirmAction(MyOrderDetailActivity.this, (dialog, which) -> {
                    SelfServiceOrderHelper.getInstance().submitAdhesivesOrder(MyOrderDetailActivity.this, orderInfo.orderId, orderInfo.magicLevelOptionId, addressId, "reprint_magic_level", 1);
                });
				break;
			case R.string.TXT_REPRINT_ADHESIVES:
				// Same gate, checked against the reprint adhesive id list. Otherwise the picker
				// offers even quantities up to adhesivesQty.
				if (!orderInfo.canReprintAdhesives || SelfServiceOrderHelper.getInstance().getReprintAdhesiveIds().contains(orderInfo.orderId)) {
					SelfServiceOrderHelper.getInstance().showMessageDialog(MyOrderDetailActivity.this, RegionHelper.getString(R.string.TXT_SELF_SERVICE_MSG), RegionHelper.getString(R.string.TXT_ADHESIVES_MAGIC_TITLE));
					return;
				}

				showAdhesivesPicker(orderInfo.adhesivesQty);
				break;
			}
		}

	}

	/**
	 * Builds the whole screen from the intent extras. The order must be parsed first, because
	 * every button filter below reads orderInfo and shipInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selfservice_order_detail);

		context = this;
		// A failure while setting up the action bar is ignored, and the screen continues without
		// the up button.
		try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				setTitle(R.string.ORDER_NUMBER);
			}
		} catch (Exception e) {

		}
		Bundle args = getIntent().getExtras();
		if (args != null) {
			productTypeId = args.getInt("selected_product_type_id");
			selectedItemId = args.getString("selected_item_id");
			selectedAttempt = args.getInt("selected_attempt");
			String order_json_data = args.getString("selected_order");
			if (!TextUtils.isEmpty(order_json_data)) {
				try {
					JSONObject json = new JSONObject(order_json_data);
					orderInfo = (OrderInfo)OrderInfo.convertObject(json, "order");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The item matched by id or product type supplies the ship code, or 16 when no item
			// matches, and that code selects the shipment for the chosen attempt. The order id
			// becomes the title, and dateOrdered is stored in bookName for onResume to show.
			if (orderInfo != null) {

				ItemInfo itemInfo = findSelectedOption();
				int shipCode = (itemInfo != null) ? itemInfo.state : 16;

				shipInfo = OrderInfo.getShipforAttempt(productTypeId, selectedAttempt, shipCode,
						orderInfo.ships);
				setTitle(orderTitle = orderInfo.orderId);
				bookName = orderInfo.dateOrdered;
				orderId = orderInfo.orderId;

				coverUrl = orderInfo.previewUrl;
				addressId = orderInfo.addressId;
				canCancel = orderInfo.canCancel;
				isEditable = orderInfo.canChangeAddress;
				isShippable = orderInfo.ipsDone;
				albumId = orderInfo.albumId;
				printableReady = orderInfo.printableReady;
				isAlbumReady = orderInfo.albumReady;
				isReprinted = orderInfo.isReprinted;
				pssOptions = orderInfo.reprintsJson;

				shipmentAddress = shipInfo.shipmentAddress;
				contactEnabled = shipInfo.contactEnabled;
				reprintEnabled = shipInfo.canReprint;
				isPrintableReady = shipInfo.printableReady;
				reprintCount = shipInfo.reprintCount;
				expectedDate = shipInfo.delivered;
				attemptCount = shipInfo.attemptCount;

				// The reorder request is sent here. Its callback reads buttons2Container and
				// contactCount, which are assigned further down, so it depends on arriving after
				// onCreate returns.
				loadReorderOptions(orderInfo.orderId);
			}

		}

		this.buttonsContainer = findViewById(R.id.container_btns);
		this.coverContainer = findViewById(R.id.container_cover);

		this.bookInfoContainer = findViewById(R.id.bookinfo);
		this.bookCoverContainer = findViewById(R.id.bookcover);

		this.loadingBar = findViewById(R.id.loading);
		this.coverOnlineFrame = findViewById(R.id.bookcoveronline);

		this.previewView = findViewById(R.id.tv_preview);
		// The preview link is visible for product types 5, 41 and 35 when there is an album id,
		// but its click acts only for type 5. setupCoverView applies the same visibility rule
		// again.
		if (this.previewView != null) {
			this.previewView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (productTypeId == 5 && !TextUtils.isEmpty(albumId))
						 onActionSelected(0);
				}
			});

			this.previewView
					.setVisibility((productTypeId == 5
							|| productTypeId == 41
							|| productTypeId == 35)
							&& !TextUtils.isEmpty(albumId) ? View.VISIBLE : View.INVISIBLE);
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		// Track is skipped when there are no tracking numbers or the shipment is shipped_dormant.
		// Edit is skipped unless sending is still in progress, and also when dormant. The -1 entry
		// always yields the address row; for example, one tracking number with no sending in
		// progress gives the address row followed by the track row.
		for (int i = 0; i < this.shippingLabels.length; i++) {

			if (this.shippingLabels[i] == R.string.TXT_TRACK_MY_ORDER
					&& (shipInfo.trackingNoList.size() == 0
						|| shipInfo.status.shipState == ShipState.shipped_dormant))
				continue;

			if (this.shippingLabels[i] == R.string.TXT_EDIT_SHIPPING
					&& (!SelfServiceOrderHelper.getInstance().isSendingInProgress(orderInfo)
						|| shipInfo.status.shipState == ShipState.shipped_dormant))
				continue;

			// The address row uses its own layout, has no click listener and hides its label and
			// arrow. addressCell must be assigned before loadShippingAddress, which fills it.
			if (shippingLabels[i] != R.string.TXT_TRACK_MY_ORDER && shippingLabels[i] != R.string.TXT_EDIT_SHIPPING) {
				LinearLayout button = (LinearLayout) inflater.inflate(R.layout.change_shipping_address_item, this.buttonsContainer, false);
				button.setTag(shippingTag);
				if (button.findViewById(R.id.contactUsQuestionIcon) != null)
					button.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);

				//Get the button text
				TextView text = (TextView) button.findViewById(R.id.contactUsQuestionText);
				text.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
				addressCell = (AddressCellView) button.findViewById(R.id.address_cell);
				loadShippingAddress(addressId);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
				params.leftMargin = LegacyUtils.dipToPixels(15);
				params.topMargin = LegacyUtils.dipToPixels(10);
				text.setLayoutParams(params);

				params = (LinearLayout.LayoutParams) addressCell.getLayoutParams();
				params.leftMargin = LegacyUtils.dipToPixels(4);
				params.bottomMargin = LegacyUtils.dipToPixels(10);
				params.topMargin = LegacyUtils.dipToPixels(10);
				addressCell.setLayoutParams(params);
				button.findViewById(R.id.contactUsQuestionArrow).setVisibility(View.GONE);
				text.setVisibility(View.GONE);
				this.buttonsContainer.addView(button);

			} else {
				LinearLayout button = (LinearLayout) inflater.inflate(R.layout.photobook_contact_us_item, this.buttonsContainer, false);
				if (button.findViewById(R.id.contactUsQuestionIcon) != null)
					button.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);

				//Get the button text
				TextView text = (TextView) button.findViewById(R.id.contactUsQuestionText);
				text.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
				params.leftMargin = LegacyUtils.dipToPixels(15);
				// The listener gets i, the index in shippingLabels, not the position among added
				// rows, so skipped entries do not shift the mapping.
				button.setOnClickListener(new ProductActionClickListener(i));
				text.setText(shippingLabels[i]);
				this.buttonsContainer.addView(button);
				ImageView arrow = (ImageView) button.findViewById(R.id.contactUsQuestionArrow);
				// The track row gets white bold text and a white-tinted arrow, and its tag later
				// selects the green bottom background.
				if (shippingLabels[i] == R.string.TXT_TRACK_MY_ORDER) {
					text.setTextColor(getResources().getColor(R.color.clrWhite));
					text.setTypeface(null, Typeface.BOLD);
					Drawable drawable = getResources().getDrawable(R.drawable.arrow_right_tint);
					drawable = DrawableCompat.wrap(drawable);
					DrawableCompat.setTintList(drawable, PurpleRainApp.getLastInstance().getResources().getColorStateList(R.color.clrWhite));
					arrow.setImageDrawable(drawable);
					button.setTag(trackTag);
				}
			}

		}

		// With no rows the container is hidden, and a single row gets the full order-detail style.
		// With several rows, the first gets a gray top and the last a green bottom if it is the
		// track row, or a gray bottom otherwise. The address row then overrides its own
		// background: order-detail top when first, order-detail bottom when last, and white in the
		// middle.
		if (this.buttonsContainer.getChildCount() == 0)
			this.buttonsContainer.setVisibility(View.GONE);

		else if (this.buttonsContainer.getChildCount() == 1) {
			this.buttonsContainer.setBackgroundResource(0);
			this.buttonsContainer.getChildAt(0).setBackgroundResource(R.drawable.order_detail_holo_light);
		} else {
			for (int i = 0; i < this.buttonsContainer.getChildCount(); i++) {
				if (i == 0)
					this.buttonsContainer.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
				else if (i == this.buttonsContainer.getChildCount() - 1) {
					Object childobject = this.buttonsContainer.getChildAt(this.buttonsContainer.getChildCount() - 1).getTag();
					if (this.trackTag.equals(childobject))
						this.buttonsContainer.getChildAt(this.buttonsContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_green_bottom);
					else
						this.buttonsContainer.getChildAt(this.buttonsContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
				}

				Object tag = this.buttonsContainer.getChildAt(i).getTag();
				if (tag != null && tag.toString().equals(shippingTag))
					if (i == 0 && this.buttonsContainer.getChildCount() != 1)
						this.buttonsContainer.getChildAt(i).setBackgroundResource(R.drawable.btn_order_detail_holo_light);
					else if (i == this.buttonsContainer.getChildCount() - 1)
						this.buttonsContainer.getChildAt(i).setBackgroundResource(R.drawable.btn_order_detail_holo_light_bottom);
					else
						this.buttonsContainer.getChildAt(i).setBackgroundResource(R.color.clrWhite);

			}
		}

		this.buttons2Container = findViewById(R.id.container_btns2);

		// Each label is skipped when its rule fails, and send-to-friends is always skipped.
		// Cancel, download invoice and email invoice share the same canReorderItem check.
		for (int i = 0; i < this.contactLabels.length; i++) {

			if ((this.contactLabels[i] == R.string.TXT_CANCEL_MY_ORDER && !SelfServiceOrderHelper.getInstance().canReorderItem(orderInfo, findSelectedOption(), shipInfo))
					|| (this.contactLabels[i] == R.string.TXT_MYORDER_LATE && (orderInfo.orderState != OrderState.shipped || (shipInfo.status.shipState == ShipState.shipped_dormant)))
					|| (this.contactLabels[i] == R.string.CONTACT_US_PHOTO_BOOK_PROBLEM && (shipInfo == null || !shipInfo.contactEnabled))
					|| (this.contactLabels[i] == R.string.TXT_PREVIEW && !SelfServiceOrderHelper.getInstance().isEditAllowed(orderInfo, productTypeId))
					|| (this.contactLabels[i] == R.string.TXT_SEND_TO_FRIENDS)
					|| (this.contactLabels[i] == R.string.TXT_REORDER_PRINTS && !SelfServiceOrderHelper.getInstance().isReprintAllowed(orderInfo, productTypeId))
					|| (this.contactLabels[i] == R.string.TXT_DOWNLOAD_INVOICE && !SelfServiceOrderHelper.getInstance().canReorderItem(orderInfo, findSelectedOption(), shipInfo))
					|| (this.contactLabels[i] == R.string.TXT_EMAIL_INVOICE && !SelfServiceOrderHelper.getInstance().canReorderItem(orderInfo, findSelectedOption(), shipInfo))
					|| (this.contactLabels[i] == R.string.TXT_REPRINT_MAGICE_LEVEL && !SelfServiceOrderHelper.getInstance().isReprintMagicLevelShown(orderInfo))
					|| (this.contactLabels[i] == R.string.TXT_REPRINT_ADHESIVES && !SelfServiceOrderHelper.getInstance().isReprintAdhesivesShown(orderInfo))
					|| (this.contactLabels[i] == R.string.TXT_ADD_GIFT_MESSAGE && !orderInfo.shouldShowGiftMessageButton()))
				continue;

			// Counts only the first five kinds of labels, which sets the insertion point for the
			// reorder buttons.
			if (this.contactLabels[i] == R.string.TXT_CANCEL_MY_ORDER
					|| this.contactLabels[i] == R.string.TXT_MYORDER_LATE
					|| this.contactLabels[i] == R.string.CONTACT_US_PHOTO_BOOK_PROBLEM
					|| this.contactLabels[i] == R.string.TXT_ORDER_DETAILS
					|| this.contactLabels[i] == R.string.TXT_PREVIEW)
				this.contactCount += 1;

			LinearLayout button = (LinearLayout) inflater.inflate(R.layout.photobook_contact_us_item, this.buttons2Container, false);
				if (button.findViewById(R.id.contactUsQuestionIcon) != null)
					button.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);

				//Get the button text
				TextView text = (TextView) button.findViewById(R.id.contactUsQuestionText);
				text.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
				params.leftMargin = LegacyUtils.dipToPixels(15);
				// The listener gets i, the index in contactLabels, so the click maps back to the
				// label and not to the row position.
				button.setOnClickListener(new OrderActionClickListener(i));
				text.setText(this.contactLabels[i]);
				// Index 1 is the late-order label. Unless the shipment is shipped_very_late, it
				// shows the contact text instead.
				if (i == 1 && shipInfo.status.shipState != ShipState.shipped_very_late)
					text.setText(RegionHelper.getString(R.string.CONTACT_US_ORDER_LATE));
				// Any existing gift field switches the label to the update text. The click still
				// goes through the add label's case, which handles both.
				if (this.contactLabels[i] == R.string.TXT_ADD_GIFT_MESSAGE
					&& (!TextUtils.isEmpty(orderInfo.giftFrom) || !TextUtils.isEmpty(orderInfo.giftMessage)
						|| !TextUtils.isEmpty(orderInfo.giftRecipient))) {
					text.setText(R.string.TXT_UPDATE_GIFT_MESSAGE);
				}

				this.buttons2Container.addView(button);

		}

		// A single action gets a rounded background; otherwise the first gets a top style and the
		// last a bottom style. Reorder buttons that loadReorderOptions inserts later are not part
		// of this pass.
		if (this.buttons2Container.getChildCount() == 1)
			this.buttons2Container.getChildAt(0).setBackgroundResource(R.drawable.bg_round_rectangle);
		else {
			for (int i = 0; i < this.buttons2Container.getChildCount(); i++) {
				if (i == 0)
					this.buttons2Container.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
				else if (i == this.buttons2Container.getChildCount() - 1)
					this.buttons2Container.getChildAt(this.buttons2Container.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);


			}
		}

		// The status line is always filled. The arrival line is hidden when the status has no date
		// text.
		TextView tv_shipping_time_lbl = findViewById(R.id.tv_shipping_time_lbl);
		TextView tv_arrive_time_lbl = findViewById(R.id.tv_arrive_time_lbl);
		ShipStatusText ss = shipInfo.status;
		tv_shipping_time_lbl.setText(ss.statusText);
		if (ss.dateText == null) {
			tv_arrive_time_lbl.setVisibility(View.GONE);
		} else {
			tv_arrive_time_lbl.setVisibility(View.VISIBLE);
			tv_arrive_time_lbl.setText(ss.dateText);
		}

		setupSpringBoard();
		setupCoverView();

	}

	/**
	 * Fetches reorder data for the order. It stores the cart JSON for ReorderClickListener and
	 * adds one button per pss_list entry. Entries are walked from last to first and each is
	 * inserted at contactCount, so they end up in array order: for A, B, C, C goes in first, then
	 * B before it, then A before B. An entry that fails to parse keeps its null fields but still
	 * gets a button, and errors only dismiss the progress dialog.
	 */
	private void loadReorderOptions(final String orderId) {
		showProgress("", RegionHelper.getString(R.string.DLG_TEXT_REORDER));
		ServerApi.getsInstance().reorder(orderId, new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				cartJson = json.optJSONObject("cart");
				JSONArray pssJSONArray = json.optJSONArray("pss_list");
				if (pssJSONArray != null && pssJSONArray.length() > 0) {
					for (int i = pssJSONArray.length() - 1; i >= 0; i--) {
						JSONObject jo;
						String titleString = null, pssOptionString = null, targetValue = null, targetType = null;
						try {
							jo = pssJSONArray.getJSONObject(i);
							titleString = jo.optString("option_title");
							pssOptionString = jo.optString("option_type");
							targetType = jo.optString("target_screen");
							targetValue = jo.getString("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						LayoutInflater inflater = LayoutInflater.from(MyOrderDetailActivity.this);
						LinearLayout button = (LinearLayout) inflater.inflate(R.layout.photobook_contact_us_item, buttons2Container, false);
						if (button.findViewById(R.id.contactUsQuestionIcon) != null)
							button.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);

						//Get the button text
						TextView text = (TextView) button.findViewById(R.id.contactUsQuestionText);
						text.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
						params.leftMargin = LegacyUtils.dipToPixels(15);
						button.setOnClickListener(new ReorderClickListener(pssOptionString, targetType, targetValue));
						text.setText(titleString);
						buttons2Container.addView(button, contactCount);
					}
				}
				dismissProgress();
			}

			@Override
			public void onError(JSONObject json) {
				dismissProgress();
			}
		});
	}

	/**
	 * Refreshes the header on every resume. A name longer than 25 characters is cut to 25 and
	 * followed by "...", so a 30-character name shows its first 25 characters plus the dots. The
	 * pages line shows the title of the selected item, which can be null when nothing matches.
	 */
	@Override
	protected void onResume() {

		TrackerHelper.sendTaplyticsView(this, "MyBook-HistoryItem");
		TextView bookinfo_name = (TextView) findViewById(R.id.bookinfo_name);
		if (bookinfo_name != null) {
			if (this.bookName != null && !this.bookName.isEmpty()) {
				bookinfo_name.setVisibility(View.VISIBLE);
				if (this.bookName.length() > 25)
					bookinfo_name.setText(String.format("%s...", this.bookName.substring(0, 25)));
				else
					bookinfo_name.setText(this.bookName);
				bookinfo_name.forceLayout();
				bookinfo_name.postInvalidate();
			}
			else {
				bookinfo_name.setVisibility(View.GONE);
			}
		}
		TextView bookinfo_pages = (TextView) findViewById(R.id.bookinfo_pages);
		if (bookinfo_pages != null) {
			bookinfo_pages.setVisibility(View.VISIBLE);
			bookinfo_pages.setText(this.getPagesLabel());
		}

		LinearLayout bookinfo = (LinearLayout) findViewById(R.id.bookinfo);
		bookinfo.forceLayout();
		bookinfo.postInvalidate();
		super.onResume();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always reports the item as handled. Home acts like back, and every other item goes to
		// the shared menu handler.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		else {
			ActivityNavigator.CommangMenuOperation(context, this, Menu.NONE, item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		// super runs first, so the activity is already finishing when the reorder bookkeeping and
		// the app's back navigation run. Clearing returnToHome makes this happen only once.
		super.onBackPressed();
		if (returnToHome) {
			returnToHome = false;
			AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(),
					AnalyticsTracker.CartChangeReason.REASON_REORDER);
			PurpleRainApp.getLastInstance().handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ScreenLog.debug(TAG3, "onConfigurationChanged--->Landscape!");
			isLandscape = true;
		}
		else {
			ScreenLog.debug(TAG3, "onConfigurationChanged--->portrait!");
			isLandscape = false;
		}
	}

	/**
	 * Uses the same matching rule as findSelectedOption but returns the item's title: match by id
	 * when both the item id and selectedItemId are set, otherwise by product type. The first match
	 * wins, and the result is null when nothing matches.
	 */
	private String getPagesLabel() {
		String pagesLabel = null;
		if (orderInfo != null) {
			for (ItemInfo item : orderInfo.items) {
				if (TextUtils.isEmpty(item.id) || TextUtils.isEmpty(selectedItemId)) {
					if (item.productTypeId == productTypeId) {
						pagesLabel = item.title;
						break;
					}
				}
				else if (item.id.equals(selectedItemId)) {
					pagesLabel = item.title;
					break;
				}
			}
		}
		return pagesLabel;
	}

	/**
	 * Picks the item this screen is about. An item is matched by id only when both ids are
	 * non-empty; if either is empty, it matches on productTypeId. For example, with selectedItemId
	 * empty and productTypeId 5, the first item of type 5 is returned. Returns null with no order
	 * or no match.
	 */
	private ItemInfo findSelectedOption() {
		ItemInfo item = null;
		if (orderInfo != null) {
			for (ItemInfo itemInfo : orderInfo.items) {
				if (TextUtils.isEmpty(itemInfo.id) || TextUtils.isEmpty(selectedItemId)) {
					if (itemInfo.productTypeId == productTypeId) {
						item = itemInfo;
						break;
					}
				}
				else if (itemInfo.id.equals(selectedItemId)) {
					item = itemInfo;
					break;
				}
			}
		}
		return item;
	}

	/**
	 * Shows the address in self-service mode, and hides the cell when setAddress reports it could
	 * not show it. Nothing changes when the id is not in the address book, and exceptions are only
	 * printed.
	 */
	private void loadShippingAddress(String addressId) {
		try {
			ShippingAddress selectedAddress = Account.getAddressBook().getAddressById(addressId);
			if (addressCell != null && selectedAddress != null) {
				addressCell.setCellMode(AddressCellView.CellMode.CELL_SELFSERVICE);
				if (!addressCell.setAddress(selectedAddress)) {
					addressCell.setVisibility(View.GONE);
				}
				else
					addressCell.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Codes are 0 for preview, 1 for reprint, 2 for late-order contact and 3 for share. Preview,
	 * reprint and share take a fast path when the stored flags already allow it. Otherwise a
	 * progress dialog is shown, the order history is re-fetched, the fields are refreshed from the
	 * matching order, and the code is handled again with the fresh values. Contact always
	 * re-fetches.
	 */
	public void onActionSelected(final int action) {

		pendingAction = action;

		switch (action) {
		case 0:// preview order
			if (printableReady && isAlbumReady && albumId != null && !albumId.isEmpty()) {
				openReviewPhoto();
				return;
			}
			showProgress(RegionHelper.getString(R.string.TXT_GETTING_BOOK_DETAILS),
					RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
			break;
		case 1:// reprints order
		case 3:// share
			if (isAlbumReady) {
				returnToHome = true;
				SelfServiceOrderHelper.getInstance().reorder(MyOrderDetailActivity.this, orderTitle, albumId);
				return;
			}

			showProgress("", RegionHelper.getString(R.string.DLG_TEXT_REORDER));
			break;
		case 2:// contact us.
			showProgress(RegionHelper.getString(R.string.TXT_GETTING_HISTORY),
					RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
			break;
		}
		ServerApi.getsInstance().getOrderHistory(Account.getEmail(), "", null,
				new ServerApi.ApiCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						try {
							dismissProgress();
							JSONArray ordersArray = json.optJSONArray("orders");
							for (int i = 0; i < ordersArray.length(); i++) {
								JSONObject order = (JSONObject) ordersArray.get(i);
								String orderId = order.optString("id");
								if (MyOrderDetailActivity.this.orderId != null
									&& MyOrderDetailActivity.this.orderId.equalsIgnoreCase(orderId)) {
									printableReady = order.optBoolean("is_printable_ready");
									isAlbumReady = order.optBoolean("is_album_ready");
									isReprinted = order.optBoolean("is_reprinted");
									albumId = !order.isNull("album_id") ? order.optString("album_id", "") : "";
									orderInfo = (OrderInfo) OrderInfo.convertObject(order, "order");
									if (orderInfo != null)
										SelfServiceOrderHelper.getInstance().setSelectedOrder(orderInfo);
									pssOptions = orderInfo.reprintsJson;
									break;
								}
							}
							switch (action) {
							case 0:
								// After a refresh, preview needs only the two ready flags.
								// openReviewPhoto itself shows a dialog when the album id is
								// empty.
								if ((printableReady && isAlbumReady)) {
									openReviewPhoto();
									break;
								}
								new AlertDialog.Builder(MyOrderDetailActivity.this)
										.setMessage(R.string.DLG_MSG_GENERATE_PREVIEW)
										.setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
										.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
								break;
							case 3:
								if (isAlbumReady) {
									returnToHome = true;
									SelfServiceOrderHelper.getInstance().reorder(MyOrderDetailActivity.this, orderTitle, albumId);
								}
								else {
									new AlertDialog.Builder(MyOrderDetailActivity.this)
											.setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
											.setMessage(R.string.DLG_MSG_GENERATE_REORDER)
											.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
												}
											}).create().show();
								}
								break;
							case 1:
								if (isAlbumReady) {
									returnToHome = true;
									SelfServiceOrderHelper.getInstance().reorder(MyOrderDetailActivity.this, orderTitle, albumId);
								}
								else {
									new AlertDialog.Builder(MyOrderDetailActivity.this)
											.setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
											.setMessage(R.string.DLG_MSG_GENERATE_REORDER)
											.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).create().show();
								}
								break;
							// Decides between a reprint and contact. A reprint is offered only
							// when the shipment allows it, the order is not already reprinted, the
							// account has reprints left, options exist and the product is
							// designated; any failed check opens feedback with a screenshot. One
							// option goes straight to address selection with its option id, and
							// several open ItemPickerActivity with the raw order JSON.
							case 2:
							if (shipInfo.canReprint) {
								if (!isReprinted && Account.getRemainReprintCount() > 0) {
									if (pssOptions != null && !pssOptions.equals("[]")) {
										if (orderInfo.isDesignatedProduct) {
											if (orderInfo.reprints.size() == 1) {
												SelfServiceOrderHelper.getInstance().reprintWithAddressSelection(MyOrderDetailActivity.this,
												orderInfo.orderId, orderInfo.addressId, new String[] { orderInfo.reprints.get(0).optionId });
											} else {
												Bundle bundle = new Bundle();
												bundle.putString("selected_order", orderInfo.rawJson);
												Intent i = new Intent(MyOrderDetailActivity.this, ItemPickerActivity.class);
												i.addCategory(Intent.CATEGORY_DEFAULT);
												i.putExtras(bundle);
												startActivity(i);
												overridePendingTransition(R.anim.slide_in_right,
													R.anim.no_animation);
											}
										} else
											SelfServiceOrderHelper.getInstance().openOrderFeedbackWithScreenshot(MyOrderDetailActivity.this, orderId, false);
									} else
										SelfServiceOrderHelper.getInstance().openOrderFeedbackWithScreenshot(MyOrderDetailActivity.this, orderId, false);
								} else
									SelfServiceOrderHelper.getInstance().openOrderFeedbackWithScreenshot(MyOrderDetailActivity.this, orderId, false);
							} else {
								// When a reprint is not allowed, late and not-late shipments get a
								// warning that uses the server's title and message when present,
								// and local strings otherwise. The not-late message fills in
								// expectedDate, the shipment's delivered date. Any other state
								// opens feedback tagged "Order Problem" and "WISMO".
								switch (shipInfo.status.shipState) {
									case shipped_late: {
										String title = TextUtils.isEmpty(shipInfo.reprintWarningTitle)
											? RegionHelper.getString(R.string.DLG_TITLE_REPRINT_2)
											: shipInfo.reprintWarningTitle;
										String message = TextUtils.isEmpty(shipInfo.reprintWarningMessage)
											? RegionHelper.getString(R.string.DLG_MSG_REPRINT_LATE)
											: shipInfo.reprintWarningMessage;
										SelfServiceOrderHelper.getInstance().showCannotReprintDialog(MyOrderDetailActivity.this, title, message);
									}
								break;
								case shipped_not_late: {
										String title = TextUtils.isEmpty(shipInfo.reprintWarningTitle)
											? RegionHelper.getString(R.string.DLG_TITLE_REPRINT)
											: shipInfo.reprintWarningTitle;
										String message = TextUtils.isEmpty(shipInfo.reprintWarningMessage)
											? String.format(RegionHelper.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), expectedDate) : shipInfo.reprintWarningMessage;
										SelfServiceOrderHelper.getInstance().showCannotReprintDialog(MyOrderDetailActivity.this, title, message);
									}
								break;
								default:
									SelfServiceOrderHelper.getInstance().startFeedbackQuestionWithTag(MyOrderDetailActivity.this, orderId, false, "Order Problem", "WISMO");
									break;
								}
							}
							break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							dismissProgress();
						}

					}

					@Override
					public void onError(JSONObject json) {
						ScreenLog.debug(TAG3, HttpHelper.KEY_MESSAGE);
						dismissProgress();
					}
				});
	}

	/**
	 * Reuses one dialog and creates it on first use; the title and message are replaced on each
	 * call. Errors are logged only.
	 */
	public void showProgress(String title, String message) {

		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.show();

		} catch (Exception e) {
			AppLogger.error(e.toString());
		}

	}

	/**
	 * Does nothing while the activity is finishing. The dialog object is kept for reuse, not
	 * cleared.
	 */
	public void dismissProgress() {

		try {
			if (isFinishing()) {
				return;
			}
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
			AppLogger.error(e.toString());
		}
	}

	/**
	 * Removes the first child of the frame that is a ViewGroup and then stops. The ImageView that
	 * setupCoverView adds is not a ViewGroup, so it is not matched here.
	 */
	private void removeOldCover() {
		for (int i = 0; i < coverOnlineFrame.getChildCount(); i++) {
			if (coverOnlineFrame.getChildAt(i) instanceof ViewGroup) {
				coverOnlineFrame.removeView(coverOnlineFrame.getChildAt(i));
				break;
			}
		}
	}

	/**
	 * Sets the cover container to the full screen width and both button containers to the screen
	 * width less 20dp. For a 1080 px screen where 20dp is 60 px, the buttons get 1020 px.
	 */
	private void resizeLayouts(int imageWidth) {

		DisplayMetrics displayMetrics = StatusBarUtils.getDisplayMetrics(MyOrderDetailActivity.this);
		int screenWidth = displayMetrics.widthPixels;

		FrameLayout.LayoutParams coverContainerParams = (FrameLayout.LayoutParams) coverContainer.getLayoutParams();
		coverContainerParams.width = screenWidth;
		coverContainer.setLayoutParams(coverContainerParams);

		ViewGroup.LayoutParams btnsParams = buttonsContainer.getLayoutParams();
		// leave 20dp of horizontal margin around the buttons
		btnsParams.width = screenWidth - LegacyUtils.dipToPixels(20);
		buttonsContainer.setLayoutParams(btnsParams);

		ViewGroup.LayoutParams btns2Params = buttons2Container.getLayoutParams();
		btns2Params.width = screenWidth - LegacyUtils.dipToPixels(20);
		buttons2Container.setLayoutParams(btns2Params);
	}

	/**
	 * Builds the cover area. imageWidth is 40% of the display width (1080 px gives 432), stored in
	 * coverWidth. A fresh ImageView replaces any previous cover group, and for product types 5, 41
	 * and 35 a tap on it opens the preview.
	 */
	private void setupCoverView() {

		DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
		isLandscape = metrics.widthPixels > metrics.heightPixels ? true : false;
		int imageWidth = (int) (metrics.widthPixels * 0.4f);
		coverWidth = imageWidth;
		resizeLayouts(imageWidth);

		// The static book cover is hidden whenever a cover URL exists, because the loaded image
		// takes its place.
		if (coverUrl != null) {
			bookCoverContainer.setVisibility(View.GONE);
		}
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		coverImage = new ImageView(MyOrderDetailActivity.this);
		coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
		if (coverOnlineFrame != null) {
			removeOldCover();
		}
		if (previewView != null) {
			previewView.setVisibility((productTypeId == 5
						 || productTypeId == 41
						|| productTypeId == 35)
						 && !TextUtils.isEmpty(albumId) ?
					View.VISIBLE : View.INVISIBLE);
		}
		if (coverOnlineFrame != null) {
			coverOnlineFrame.addView(coverImage);
		}

		if (productTypeId == 5
			 || productTypeId == 41
			|| productTypeId == 35) {
			coverImage.setClickable(true);
			coverImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onActionSelected(0);

				}
			});
		}

		if (loadingBar != null) {
			// Runs once: after the first layout pass, the loading bar is centered at wrap size and
			// the listener removes itself, using the older removal method below API 16.
			loadingBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {

					if (loadingBar != null) {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) loadingBar.getLayoutParams();
						params.gravity = Gravity.CENTER;
						params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						loadingBar.setLayoutParams(params);
					}

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						loadingBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						loadingBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}

		if (coverOnlineFrame != null) {
			coverOnlineFrame.setVisibility(View.VISIBLE);
		}

		// The image stays hidden until it has loaded. The spinner shows during loading and hides
		// on failure or success, and with no URL it hides at once.
		if (coverUrl != null) {
			coverImage.setVisibility(View.GONE);
			coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageScheme.ofUri(coverUrl);
			ImageLoader.getInstance().displayIntoViewWithListener(coverUrl, coverImage,
					PurpleRainApp.getThumbnailDisplayOptions(), new ImageLoadingListener2() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loadingBar.setVisibility(View.VISIBLE);
							((ImageView) view).setImageBitmap(null);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, LoadFailure failCause) {
							loadingBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loadingBar.setVisibility(View.GONE);
							view.setVisibility(View.VISIBLE);

						}
					});

		}
		else {
			loadingBar.setVisibility(View.GONE);
		}
		findViewById(R.id.printCovercontainer).setVisibility(View.GONE);

	}

	/**
	 * Stops when the network check fails, which also shows an alert. A non-empty album id opens
	 * photo review with the album and order id; otherwise a non-cancelable info dialog is shown.
	 */
	private void openReviewPhoto() {
		if (!NetworkHelper.checkNetworkAvailableAndAlert(context)) {
			return;
		}
		if (albumId != null && !albumId.isEmpty()) {
			Intent intent = new Intent(this, ReviewPhotoActivity.class);
			intent.putExtra("album_id", albumId);
			intent.putExtra("order_id", orderTitle);
			startActivity(intent);
		}
		else {
			showReviewPhotoDialog();
		}
	}

	private void showReviewPhotoDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.Review_Photo_Dialog_Title)
				.setMessage(R.string.Review_Photo_Dialog_Message)
				.setCancelable(false)
				.setPositiveButton(R.string.TXT_OK, null)
				.create()
				.show();
	}

	/**
	 * Asks the invoice API for a PDF link, then downloadInvoicePdf fetches the file and
	 * shareInvoice sends it. A response without invoice_link only dismisses the progress dialog.
	 */
	private void emailInvoice() {
		final String type = "pdf";
		showProgress(null, RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
		RetrofitManager.request(
				RetrofitManager.getService(FPApiStores.class).getInvoice(orderId, type), new ApiCallback() {
					@Override
					public void onSuccess(Object response) {
						handleInvoice((JSONObject) response);
					}

					private void handleInvoice(JSONObject json) {
						try {
							if (json.has("invoice_link")) {
								String pdfUrl = json.getString("invoice_link");
								downloadInvoicePdf(pdfUrl);
							} else {
								dismissProgress();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String msg) {
						dismissProgress();
					}

					@Override
					public void onFinish() {

					}
				});
	}

	/**
	 * Same flow as emailInvoice, but requests a JPG and ends by saving it to the gallery instead
	 * of sharing it.
	 */
	private void saveInvoiceImage() {
		final String type = "jpg";
		showProgress(null, RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
		RetrofitManager.request(
				RetrofitManager.getService(FPApiStores.class).getInvoice(orderId, type), new ApiCallback() {
					@Override
					public void onSuccess(Object response) {
						handleInvoice((JSONObject) response);
					}

					private void handleInvoice(JSONObject json) {
						try {
							if (json.has("invoice_link")) {
								String imageUrl = json.getString("invoice_link");
								downloadInvoiceImage(imageUrl);
							} else {
								dismissProgress();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String msg) {
						dismissProgress();
					}

					@Override
					public void onFinish() {

					}
				});
	}

	/**
	 * The body is written on a new thread as orderId.jpg and then added to the gallery. Nothing
	 * further happens if the file cannot be found after writing, so the progress dialog stays
	 * open.
	 */
	private void downloadInvoiceImage(final String url) {
		RetrofitManager.request(RetrofitManager.getService(ApiStores.class).downloadFileWithDynamicUrlSync(url),
				new ApiCallback() {
					@Override
					public void onSuccess(Object response) {
						saveBody((ResponseBody) response);
					}

					private void saveBody(final ResponseBody body) {
						new Thread() {
							@Override
							public void run() {
								super.run();
								String fileName = invoiceFileName("jpg");
								FileUtils2.writeResponseBodyToDisk(url, body, fileName);
								File invoiceFile = FileUtils2.getFileByName(fileName);
								if (invoiceFile != null) {
									saveImageToGallery(fileName, invoiceFile);
								}
							}
						}.start();
					}


					@Override
					public void onFailure(String msg) {
						dismissProgress();
					}

					@Override
					public void onFinish() {

					}
				}
		);
	}

	/**
	 * Runs on the download thread. It inserts the image into MediaStore with the file name as its
	 * title, asks the media scanner to index the file, then posts onImageSaved to the UI thread.
	 * Failures are only printed.
	 */
	private void saveImageToGallery(String fileName, File imageFile) {
		try {
			MediaStore.Images.Media.insertImage(getContentResolver(),
					imageFile.getAbsolutePath(), fileName, null);
			Uri uri = Uri.fromFile(imageFile);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			runOnUiThread(() -> onImageSaved());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onImageSaved() {
		dismissProgress();
		Toast.makeText(this, RegionHelper.getString(R.string.SAVED_TO_ALBUM),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same as downloadInvoiceImage but writes orderId.pdf. shareInvoice is then called from that
	 * worker thread.
	 */
	private void downloadInvoicePdf(final String url) {
		RetrofitManager.request(RetrofitManager.getService(ApiStores.class).downloadFileWithDynamicUrlSync(url),
				new ApiCallback() {
					@Override
					public void onSuccess(Object response) {
						saveBody((ResponseBody) response);
					}

					private void saveBody(final ResponseBody body) {
						new Thread() {
							@Override
							public void run() {
								super.run();
								String fileName = invoiceFileName("pdf");
								FileUtils2.writeResponseBodyToDisk(url, body, fileName);
								File urlFile = FileUtils2.getFileByName(fileName);
								if (urlFile != null) {
									shareInvoice(urlFile);
								}
							}
						}.start();
					}


					@Override
					public void onFailure(String msg) {
						dismissProgress();
					}

					@Override
					public void onFinish() {

					}
				}
		);
	}

	/**
	 * Joins the order id and extension, so order id 123 with "pdf" gives "123.pdf". The same name
	 * is used to write the file and then to look it up.
	 */
	private String invoiceFileName(String ext) {
		return orderId + "." + ext;
	}

	/**
	 * Wraps the file in a content URI through the app's FileProvider authority so the receiving
	 * app can read it. It then sends the file with a subject made of the invoice label and the
	 * order id.
	 */
	private void shareInvoice(File pdfFile) {
		dismissProgress();
		Uri fileUri = FileProvider.getUriForFile(MyOrderDetailActivity.this,
				"com.zalrolix.fptiles.ww.photoTileProvider", pdfFile);

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("vnd.android.cursor.dir/email");
		email.putExtra(Intent.EXTRA_SUBJECT, RegionHelper.getString(R.string.INVOICE) + " - " + orderId);
		email.putExtra(Intent.EXTRA_STREAM, fileUri);
		startActivity(email);
	}

	/**
	 * Request codes match those in OrderActionClickListener: 1 retries saving the image and 2
	 * retries emailing. Nothing happens unless every requested permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (PermissionHelper.getInstance().allGranted(grantResults)) {
			if (requestCode == 1) {
				saveInvoiceImage();
			} else if (requestCode == 2) {
				emailInvoice();
			}
		}
	}

	/**
	 * Item ids are list indices, with labels counted from 1: three numbers give Track Package 1 to
	 * 3 with ids 0 to 2.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.TXT_TRACK_MY_ORDER);
		for (int i = 0; i < shipInfo.trackingNoList.size(); i++) {
			menu.add(0, i, 0, "Track Package " + (i + 1));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Maps the chosen item id back to its tracking number through the same index.
		String id = shipInfo.trackingNoList.get(item.getItemId());
		SelfServiceOrderHelper.getInstance().openTrackShipment(MyOrderDetailActivity.this, id, orderId);
		return true;
	}

	/**
	 * Offers even quantities up to adhesivesQty. For example, 7 gives 7 / 2 = 3 entries, "2", "4"
	 * and "6". The picker value is an index from 0, which onAdhesivesPicked turns back into a
	 * quantity.
	 */
	private void showAdhesivesPicker(int adhesivesQty) {
		View layout = LayoutInflater.from(this).inflate(R.layout.window_select_adhesives, null);
		NumberPicker d_numPicker = (NumberPicker)layout.findViewById(R.id.numPicker);
		String[] displayedValues = new String[adhesivesQty / 2];
		for (int i = 0; i < displayedValues.length; ) {
			displayedValues[i] = String.valueOf(2 * (i + 1));
			i++;
		}
		d_numPicker.setMinValue(0);
		d_numPicker.setMaxValue(displayedValues.length -1);
		d_numPicker.setDisplayedValues(displayedValues);
		new AlertDialog.Builder(this)
				.setView(layout)
				.setPositiveButton(R.string.TXT_OK, (dialog, which) -> {
					onAdhesivesPicked(d_numPicker, dialog, which);
				})
				.setNegativeButton(R.string.TXT_CANCEL, (dialog, which) -> {dismissDialog(dialog, which);})
				.create()
				.show();
	}

	private void onAdhesivesPicked(NumberPicker adhesivesQty, DialogInterface dialogInterface, int i) {
		// Turns the picker index back into its displayed quantity: index 2 gives (2 + 1) * 2 = 6.
		int orderQty = (adhesivesQty.getValue() + 1) * 2;
		SelfServiceOrderHelper.getInstance().submitAdhesivesOrder(this, orderInfo.orderId, orderInfo.adhesivesOptionId, addressId, "reprint_adhesives", orderQty);
	}

	private static void dismissDialog(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}

	/**
	 * Callback from AlbumPhotoLoader. Each cart item is matched by its selected photo id, or by
	 * its item id when it has none, and gets its local path, preview and size from the loaded map.
	 * Unmatched items stay unchanged, and a null or empty map is logged and changes nothing. The
	 * helper's progress is then dismissed and the flow moves on to the address step.
	 */
	@Override
	public void onPhotosLoaded(HashMap<String, Photo> photos) {
		if (photos == null || photos.size() <= 0)
			ScreenLog.error(TAG3, "OnSuccessGetPhotos--->error! photos==null!");

		List<CartItem> items = Cart.getInstance().getItems();
		for (int i = 0; i < items.size(); ++i) {
			CartItem cartItem = items.get(i);
			String photoId;
			if (cartItem.getSelectedPhoto() != null) {
				photoId = cartItem.getSelectedPhoto().photoId;
			} else {
				photoId = cartItem.getItemId();
			}
			Photo p = photos != null ? photos.get(photoId) : null;
			if (p != null) {
				cartItem.setUri(p.path, photoId);
				cartItem.setPreview(p.lowResPath);
				cartItem.setImageSize(p.width, p.height);

			}
		}

		SelfServiceOrderHelper.getInstance().dismissProgressDialog();
		goToShippingAddress();
	}

	/**
	 * Routes by login and address state. Without sign-in, the sign-in screen opens and forwards to
	 * the address screen afterward. Signed in without addresses, the address book opens. With
	 * addresses, pendingAction 1 opens the cart with the order's address, 3 opens the address
	 * book, and other codes do nothing. Exceptions are reported and not thrown.
	 */
	private void goToShippingAddress() {

		try {

			Bundle bundle = new Bundle();

			if (Account.hasLogin()) {
				if (Account.hasAddress()) {
					switch (pendingAction) {
						case 1:
							ShippingAddress address = AddressManager.getInstance().getAddressById(orderInfo.addressId);
							Cart.getInstance().setShippingAddress(address);
							Intent i = new Intent();
							i.setClass(MyOrderDetailActivity.this, ShoppingCartActivity.class);
							startActivity(i);
							overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
							break;
						case 3:
							Account.getAddressBook().openAddressBook(MyOrderDetailActivity.this);
							break;
					}
				} else
					Account.getAddressBook().openAddressBook(MyOrderDetailActivity.this);
			} else {
				bundle.putInt("SelectPage", 1);
				Intent i = new Intent(this, SigninActivity.class);
				i.putExtra("ForwardPage", "ShippingAddressActivity");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}

		} catch (Exception e) {
			AppLogger.sendExceptionToGA(e);
		}
	}

	/**
	 * Sets up five link items with names from preferences and a shared click handler, and keeps
	 * only those whose link view reports available. It sends one view event listing their codes,
	 * or hides the container when none are kept. It then styles the first and last items and
	 * refreshes every controller.
	 */
	private void setupSpringBoard() {

		View.OnClickListener onClickListener;
		springBoardContainer = findViewById(R.id.container_sb);
		photobookLinkContainer = findViewById(R.id.sliding_menu_photobook_link_container);
		freeprintLinkContainer = findViewById(R.id.sliding_menu_freeprint_link_container);
		cardLinkContainer = findViewById(R.id.sliding_menu_freeprint_card_link_container);
		giftLinkContainer = findViewById(R.id.sliding_menu_gift_link_container);
		inkLinkContainer = findViewById(R.id.sliding_menu_freeprint_ink_link_container);
		onClickListener = this::onSpringBoardClick;

		int margin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance().getApplicationContext(), 10);
		pbSpringBoardItem = findViewById(R.id.SpringBoardItemView_pb);
		pbSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreferences.pbMyOrderKey, ""), true);
		pbSpringBoardItem.setOnClickListener(onClickListener);
		pbSpringBoardItem.setIconPadding(margin, 0, 0, 0);

		fpSpringBoardItem = findViewById(R.id.SpringBoardItemView_fp);
		fpSpringBoardItem.setOnClickListener(onClickListener);
		fpSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreferences.fpMyOrderKey, ""), true);
		fpSpringBoardItem.setIconPadding(margin, 0, 0, 0);

		fcSpringBoardItem = findViewById(R.id.SpringBoardItemView_fc);
		fcSpringBoardItem.setOnClickListener(onClickListener);
		fcSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreferences.fcMyOrderKey, ""), true);
		fcSpringBoardItem.setIconPadding(margin, 0, 0, 0);

		giftSpringBoardItem = findViewById(R.id.SpringBoardItemView_gift);
		giftSpringBoardItem.setOnClickListener(onClickListener);
		giftSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreferences.giftMyOrderKey, ""), true);
		giftSpringBoardItem.setIconPadding(margin, 0, 0, 0);

		inkSpringBoardItem = findViewById(R.id.SpringBoardItemView_ink);
		inkSpringBoardItem.setOnClickListener(onClickListener);
		inkSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreferences.inkMyOrderKey, ""), true);
		inkSpringBoardItem.setIconPadding(margin, 0, 0, 0);

		ArrayList<View> items = new ArrayList<>();
		JSONObject props = new JSONObject();
		ArrayList<String> appStr = new ArrayList<>();

		PBLinkOrderRowView pbRow = new PBLinkOrderRowView(photobookLinkContainer, null);
		if (pbRow.isPbEnabled()) {
			items.add(pbSpringBoardItem);
			appStr.add("pb");
		}
		FpLinkView fpRow = new FpLinkView(freeprintLinkContainer, null);
		if (fpRow.isAvailable()) {
			items.add(fpSpringBoardItem);
			appStr.add("fp");
		}
		FcLinkView fcRow = new FcLinkView(cardLinkContainer, null);
		if (fcRow.isAvailable()) {
			items.add(fcSpringBoardItem);
			appStr.add("fc");
		}
		InkLinkView inkRow = new InkLinkView(inkLinkContainer, null);
		if (inkRow.isAvailable()) {
			items.add(inkSpringBoardItem);
			appStr.add("ink");
		}
		GiftLinkSpringboardItem giftRow = new GiftLinkSpringboardItem(giftLinkContainer, null);
		if (giftRow.isAvailable()) {
			items.add(giftSpringBoardItem);
			appStr.add("fg");
		}

		if (appStr.size() > 0) {
			try {
				props.put("app", new JSONArray(appStr));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ServerApi.getsInstance().trackMarketEventWithParams("view_my_order_springboard", props.toString(), null, null);
		}
		else {
			springBoardContainer.setVisibility(View.GONE);
		}

		// With two or more items shown, the ends get top and bottom styles and the middle ones
		// keep their layout background. A single item gets a rounded background.
		if (items.size() > 1) {
			((SpringBoardItemView)items.get(0)).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
			((SpringBoardItemView)items.get(items.size() - 1)).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
		}
		else if (items.size() == 1) {
			((SpringBoardItemView)items.get(0)).setBackgroundResource(R.drawable.bg_round_rectangle);
		}

		SpringboardController.create(pbRow).refreshAll();
		SpringboardController.create(fpRow).refreshAll();
		SpringboardController.create(inkRow).refreshAll();
		SpringboardController.create(fcRow).refreshAll();
		SpringboardController.create(giftRow).refreshAll();
	}

	/**
	 * Marks the item as clicked in preferences and sends a click event with its short code before
	 * opening the configured link. An empty link only records the click, and a failed launch is
	 * printed.
	 */
	private void onSpringBoardClick(View v) {
		String link = getSpringBoardLink(v.getId());
		JSONObject props = new JSONObject();
		switch (v.getId()) {
			case R.id.SpringBoardItemView_fc: {
				AppPreferences.instance().putBoolean("key_clicked_fc_my_order", true);
				try {
					props.put("app", "fc");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ServerApi.getsInstance().trackMarketEventWithParams("click_my_order_springboard", props.toString(), null, null);
				break;
			}
			case R.id.SpringBoardItemView_fp: {
				AppPreferences.instance().putBoolean("key_clicked_pt_my_order", true);
				try {
					props.put("app", "fp");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ServerApi.getsInstance().trackMarketEventWithParams("click_my_order_springboard", props.toString(), null, null);
				break;
			}
			case R.id.SpringBoardItemView_gift: {
				AppPreferences.instance().putBoolean("key_clicked_gift_my_order", true);
				try {
					props.put("app", "fg");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ServerApi.getsInstance().trackMarketEventWithParams("click_my_order_springboard", props.toString(), null, null);
				break;
			}
			case R.id.SpringBoardItemView_ink: {
				AppPreferences.instance().putBoolean("key_clicked_ink_my_order", true);
				try {
					props.put("app", "ink");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ServerApi.getsInstance().trackMarketEventWithParams("click_my_order_springboard", props.toString(), null, null);
				break;
			}
			case R.id.SpringBoardItemView_pb: {
				AppPreferences.instance().putBoolean("key_clicked_pb_my_order", true);
				try {
					props.put("app", "pb");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ServerApi.getsInstance().trackMarketEventWithParams("click_my_order_springboard", props.toString(), null, null);
				break;
			}
		}
		if (!TextUtils.isEmpty(link)) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(link));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unknown ids return an empty string, which onSpringBoardClick treats as having no link to
	 * open.
	 */
	private String getSpringBoardLink(int id) {
		switch (id) {
			case R.id.SpringBoardItemView_fc: return DeveloperPreferences.getFCLinkInMyOrder();
			case R.id.SpringBoardItemView_fp: return DeveloperPreferences.getFPLinkInMyOrder();
			case R.id.SpringBoardItemView_ink: return DeveloperPreferences.getInkLinkInMyOrder();
			case R.id.SpringBoardItemView_pb: return DeveloperPreferences.getPBLinkInMyOrder();
			case R.id.SpringBoardItemView_gift: return DeveloperPreferences.getGiftLinkInMyOrder();
		}
		return "";
	}

}
