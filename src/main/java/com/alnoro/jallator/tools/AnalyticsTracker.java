/*
 * Sends three kinds of tracking events to the server through ServerApi and keeps the state that
 * decides whether each is sent. A checkout screen is reported only when its CheckoutStep lies past
 * the index stored on the Cart. Cart id changes take two phases: callers store the old id and a
 * reason with saveCartChange, then trackCartIdChange compares them with the Cart's current id,
 * reports the pair and clears the stored state. Live chat screens are resolved by
 * getLiveChatScreenIndex and reported by trackLiveChatScreen unless the last finish time is too
 * recent.
 */
package com.alnoro.jallator.tools;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.ServerApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.account.CreateAccountFragment;
import com.alnoro.jallator.workflow.pages.account.LoginFragment;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.FPPTSelectLayoutActivity;
import com.alnoro.jallator.workflow.pages.selectstyle.PTSelectStyleActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;

import org.json.JSONObject;

public class AnalyticsTracker {
  private static AnalyticsTracker instance;
  private final static String logTag = "d";

  private AnalyticsTracker() {
    // Exists to defeat instantiation.
  }

  /**
   * Created on the first call and reused afterwards.
   */
  public static AnalyticsTracker getInstance() {
    if (instance == null) {
      instance = new AnalyticsTracker();
    }
    return instance;
  }

  /** Market Collect */
  public enum CheckoutStep {
    /**
     * Declaration order is the checkout progress: trackMarketCollectScreen compares ordinals, so
     * INVALID (0) < SHOPPINGCART (1) < CHECKOUT (2) < PAYMENT (3), and reordering these constants
     * changes which screens get reported.
     */
    INDEX_INVALID("invalid"), // 没有订单相关页面

    INDEX_SHOPPINGCART("shoppingcart"), // 购物车页面

    INDEX_CHECKOUT("checkout"), // checkout页面

    INDEX_PAYMENT("payment"); // 支付页面

    private String label;

    CheckoutStep(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    /**
     * Case-insensitive label lookup: "Checkout" gives INDEX_CHECKOUT; null or an unknown label
     * gives null.
     */
    public static CheckoutStep fromString(String text) {
      if (text != null) {
        for (CheckoutStep index : CheckoutStep.values()) {
          if (text.equalsIgnoreCase(index.label)) {
            return index;
          }
        }
      }
      return null;
    }

  };

  /**
   * Labels are what saveChangeReason stores and fromString maps back, so renaming a label makes a
   * reason already saved under the old text resolve to null.
   */
  public enum CartChangeReason {
    // 购物车ID的改变原因

    REASON_NEW_CART("New Cart"),

    REASON_PURCHASED("Order Purchased"), // 订单付款成功

    REASON_SESSIONEXPIRED("Session Key expired"), // sessionKey过期

    REASON_DUPLICATED("Duplicated Order"), // 复制订单

    REASON_UPSELL_SPLITORDER("Upsell Split Order"), // upsell

    REASON_UPSELL_HOLIDAYGIFTING("Upsell Holiday Gifting"), // upsell

    REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY("Deeplink Jump From Order Summary"),

    REASON_REORDER("Reorder"),

    REASON_COPYORDER("Copyorder"),

    REASON_SELF_SERVICE("self service"),

    REASON_FP_STARTOVER("FP Start Over"),

    REASON_FP_LOGOUT("FP Logout"),

    REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER("FP Upsell Clear Unfinished Order"), // upsell

    REASON_FP_MUG_PURCHASED("FP Mug Purchased"),

    REASON_FP_MYDEAL_PURCHASED("FP My Deals Purchased"),

    REASON_FP_MYDEAL_NOTHANKS("FP My Deals NoThanks"),

    REASON_FP_ENABLE_FACEDETECTION("FP Enable Face Detection"),

    REASON_FP_SELFSERVICE_FORCE_TO_HOME("FP SelfService Force to Home"),

    REASON_FP_SELFSERVICE_DONE("FP SelfService Done"),

    REASON_FP_SELFSERVICE_REPRINT("FP SelfService Reprint"),

    REASON_FP_INVITEEARN_BACK_TO_HOME("FP InviteEarn Back to Home"),

    REASON_FP_LOGOUT_LOCALE("FP Logout by Locale Changed");

    private String label;

    CartChangeReason(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    /**
     * Same rule as CheckoutStep.fromString: null input or no case-insensitive label match returns
     * null.
     */
    public static CartChangeReason fromString(String text) {
      if (text != null) {
        for (CartChangeReason index : CartChangeReason.values()) {
          if (text.equalsIgnoreCase(index.label)) {
            return index;
          }
        }
      }
      return null;
    }

  };

  /**
   * Reports a checkout screen for the current cart unless the cart holds a copied order or the
   * same or a later step was already recorded. Example: with SHOPPINGCART stored, CHECKOUT
   * (ordinal 2 > 1) is sent and stored, while a repeated SHOPPINGCART (1 >= 1) returns early. The
   * stored index must be non-null, since its ordinal is read directly.
   */
  public void trackMarketCollectScreen(CheckoutStep index) {
    // 复制订单, 不需要进行记录
    if (Cart.getInstance().isCopyOrderStored()) {
      ScreenLog.debug(logTag, "trackScreen--->reorder/copyorder!");
      return;
    }

    // 判断是否已经记录过了
    if (Cart.getInstance().getMarketCollectIndex().ordinal() >= index.ordinal()) {
      ScreenLog.debug("Market Collect Tracker", "trackScreen--->screen has already been recorded! " + "savedIndex = " + Cart.getInstance().getMarketCollectIndex() + ", currentIndex = "
          + index);
      return;
    }

    ScreenLog.debug("Market Collect Tracker", "trackScreen--->Index = " + index);
    // The index is stored before the request goes out, so a failed request is not retried by a
    // later call with the same step.
    Cart.getInstance().setMarketCollectIndex(index);

    ServerApi.getsInstance().trackScreen(Cart.getInstance().getCartGuid(), index, new ApiCallback() {
      @Override
      public void onSuccess(JSONObject aResultJsonObj) {
        ScreenLog.info("trackMarketCollectScreen-onSuccess", aResultJsonObj == null ? "" : aResultJsonObj.toString());
      }

      @Override
      public void onError(JSONObject theErrorJsonObj) {
        ScreenLog.info("trackMarketCollectScreen-onFailed", theErrorJsonObj == null ? "" : theErrorJsonObj.toString());
      }
    });

  }

  /** 记录CartID变化的原因 */
  public void trackCartIdChange() {
    // Needs all three values: a non-empty current cart id, plus the old id and reason saved by
    // saveCartChange; any missing one returns early and leaves the saved state in place.
    String cartID_new = Cart.getInstance().getCartGuid();
    if (TextUtils.isEmpty(cartID_new)) {
      ScreenLog.error("Market Collect Tracker", "trackCartIDChangedReason--->cartID is null!");
      return;
    }
    String cartID_old = AppPreferences.instance().getString("old_cartid", (String) null);
    // 修改原因会同时进行存取
    String reason = AppPreferences.instance().getString("change_cart_reason", (String) null);
    if (TextUtils.isEmpty(cartID_old) || TextUtils.isEmpty(reason)) {
      ScreenLog.error("Market Collect Tracker", "trackCartIDChangedReason--->cartID_old || reason is null!");
      return;
    }
    // An unchanged id, compared ignoring case, is not reported and the saved state is kept, so a
    // later call after the id does change can still send it.
    if (cartID_old.equalsIgnoreCase(cartID_new)) {
      ScreenLog.error("Market Collect Tracker", "trackCartIDChangedReason--->cartID is same!");
      return;
    }

    if (cartID_old.equalsIgnoreCase("Null")) {
      // "Null"以空字符串上报
      cartID_old = "";
    }

    // An unrecognised saved label gives a null reason, which is passed to the request as is.
    CartChangeReason findReason = CartChangeReason.fromString(reason);
    ScreenLog.debug("Market Collect Tracker", "trackCartIDChangedReason--->Reason = " + findReason + ", cartID = (" + cartID_old + ", " + cartID_new + ")");
    // The request is asynchronous; the saved state is cleared right after it is started, whatever
    // its outcome, so this method reports each saved change at most once.
    ServerApi.getsInstance().trackCartIdChange(cartID_old, cartID_new, findReason, new ApiCallback() {
      @Override
      public void onSuccess(JSONObject aResultJsonObj) {
        ScreenLog.info("trackCartIDChangedReason-onSuccess", aResultJsonObj == null ? "" : aResultJsonObj.toString());
      }

      @Override
      public void onError(JSONObject theErrorJsonObj) {
        ScreenLog.info("trackCartIDChangedReason-onSuccess", theErrorJsonObj == null ? "" : theErrorJsonObj.toString());
      }
    });

    // 处理完后, 清空保存的状态数据
    clearCartChangeState();
  }

  // 保存旧的ID
  public void saveOldCartId(String cartID_old) {
    AppPreferences.instance().putString("old_cartid", cartID_old);
  }

  // 保存原因
  public void saveChangeReason(CartChangeReason reason) {
    // A null reason throws here, since its label is read before storing.
    AppPreferences.instance().putString("change_cart_reason", reason.getLabel());
  }

  //需要在trackCartIdChange前保存才有效
  public void saveCartChange(String cartID_old, CartChangeReason reason) {
    // Both values must be saved while the old cart id is still known, before the Cart switches ids
    // and trackCartIdChange runs; a later save overwrites an earlier one.
    saveOldCartId(cartID_old);
    saveChangeReason(reason);
  }

  /**
   * Removes both keys that trackCartIdChange reads, so a following call returns early until
   * saveCartChange is used again.
   */
  public void clearCartChangeState() {
    AppPreferences.instance().remove("old_cartid");
    AppPreferences.instance().remove("change_cart_reason");
  }

  /** LiveChat */
  public enum LiveChatScreen {
    Index_Invalid("invalid"),

    Index_SignUp("SignUp"),

    Index_LogIn("LogIn"),

    Index_SelectPhoto("SelectPhoto"),

    Index_ReplacePhoto("ReplacePhoto"),

    Index_SelectLayout("SelectLayout"),

    Index_PreviewTiles("PreviewTiles"),

    Index_SelectStyle("SelectStyle"),

    Index_ShoppingCart("ShoppingCart"),

    Index_EditTile("EditTile");

    private String label;

    LiveChatScreen(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  };

  /**
   * Reports a live chat screen unless the stored finish time is above zero and recent. Example:
   * with a limit of 60 s, a call 30 000 ms after that time is skipped, while one at 90 000 ms is
   * sent. This method reads the finish time but never writes it; it only sets the canset flag,
   * false when skipped and true after sending.
   */
  public void trackLiveChatScreen(LiveChatScreen index) {
    // 通过上次分析的最后时间戳, 判断是否需要进行统计
    long currentTime = System.currentTimeMillis();
    // 上次统计的时间
    long lastFinishTime = AppPreferences.instance().getLong("livechat_last_finish_time", 0);
    // 距上次结束时间太近, 不统计
    if (lastFinishTime > 0 && currentTime - lastFinishTime < DeveloperPreferences.defaultCacheLimit * 1000) {
      ScreenLog.debug("trackLiveChatScreen", "trackLiveChatScreen--->return, timediff = " + ((currentTime - lastFinishTime) / 1000));
      AppPreferences.instance().putBoolean("livechat_last_finish_time_canset", false);
      return;
    }

    ScreenLog.debug("trackLiveChatScreen", "trackLiveChatScreen--->Index = " + index);
    ServerApi.getsInstance().trackLivechat(index, new ApiCallback() {
      @Override
      public void onSuccess(JSONObject aResultJsonObj) {
        ScreenLog.info("trackLiveChatScreen-onSuccess", aResultJsonObj == null ? "" : aResultJsonObj.toString());
      }

      @Override
      public void onError(JSONObject theErrorJsonObj) {
        ScreenLog.info("trackLiveChatScreen-onFailed", theErrorJsonObj == null ? "" : theErrorJsonObj.toString());
      }
    });
    // 清空最后需要记录的屏幕ID
    AppPreferences.instance().remove("livechat_track_param");
    // After the parameter removal above, a following getLiveChatScreenIndex call for
    // SigninActivity yields Index_Invalid until a new parameter is stored.
    AppPreferences.instance().putBoolean("livechat_last_finish_time_canset", true);
  }

  /** 根据页面名称和保存的参数返回对应的enum */
  public LiveChatScreen getLiveChatScreenIndex(String name) {
    // Matches the activity's simple name ignoring case, refined by the stored
    // livechat_track_param; a null name throws, and a name outside the cases below stays
    // Index_Invalid. The parameter is only read here, not cleared.
    LiveChatScreen currentIndex = LiveChatScreen.Index_Invalid;
    String trackParam = AppPreferences.instance().getString("livechat_track_param", (String) null);
    ScreenLog.debug("trackLiveChatScreen", "getLiveChatScreenIndex--->in = " + name + ", " + trackParam);
    // SigninActivity needs the parameter to tell the two fragments apart; an empty or unknown
    // parameter leaves Index_Invalid.
    if (name.equalsIgnoreCase(SigninActivity.class.getSimpleName())) {
      // SignupFragment or LoginFragment
      if (!TextUtils.isEmpty(trackParam)) {
        if (trackParam.equalsIgnoreCase(CreateAccountFragment.class.getSimpleName())) {
          currentIndex = LiveChatScreen.Index_SignUp;
        } else if (trackParam.equalsIgnoreCase(LoginFragment.class.getSimpleName())) {
          currentIndex = LiveChatScreen.Index_LogIn;
        }
      }
    } else if (name.equalsIgnoreCase(SelectPhotoActivity.class.getSimpleName())) {
      // SelectPhotoFragment or ReplacePhotoFragment
      currentIndex = LiveChatScreen.Index_SelectPhoto;
      // Only the text ReplacePhotoScreen, ignoring case, switches to Index_ReplacePhoto; any other
      // parameter keeps Index_SelectPhoto.
      if (!TextUtils.isEmpty(trackParam)) {
        if (trackParam.equalsIgnoreCase("ReplacePhotoScreen")) {
          currentIndex = LiveChatScreen.Index_ReplacePhoto;
        }
      }
    } else if (name.equalsIgnoreCase(FPPTSelectLayoutActivity.class.getSimpleName())) {
      // SelectLayoutFragment
      currentIndex = LiveChatScreen.Index_SelectLayout;
    } else if (name.equalsIgnoreCase(PTPreviewTilesActivity.class.getSimpleName()) || name.equalsIgnoreCase(PTPreviewTilesStripActivity.class.getSimpleName())) {
      // PreviewTilesFragment
      currentIndex = LiveChatScreen.Index_PreviewTiles;
    } else if (name.equalsIgnoreCase(PTSelectStyleActivity.class.getSimpleName())) {
      // SelectStyleFragment
      currentIndex = LiveChatScreen.Index_SelectStyle;
    } else if (name.equalsIgnoreCase(ShoppingCartActivity.class.getSimpleName())) {
      currentIndex = LiveChatScreen.Index_ShoppingCart;
    } else if (name.equalsIgnoreCase(EditorActivity.class.getSimpleName())) {
      // EditTileFragment
      currentIndex = LiveChatScreen.Index_EditTile;
    }
    ScreenLog.debug("trackLiveChatScreen", "getLiveChatScreenIndex--->name = " + currentIndex);
    return currentIndex;
  }
}
