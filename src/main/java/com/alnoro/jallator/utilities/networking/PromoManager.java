/*
 * Decides which promo code the Cart carries, in priority order: deeplink, then the notification
 * promo from PromoCodeController, then the overlay promo from PromoOverlayManager. applyPromoCodes
 * pushes codes into the Cart's separate slots. updatePromoStatus records what happened to a code:
 * type 5 marks a source as used in the shared managers, and other types set this instance's flags,
 * which block that source on the next applyPromoCodes call. The static RemovePromoAfterPayment
 * resets shared deeplink, notification and overlay-logger state after a payment. The three applied
 * flags are per instance, so they affect only the PromoManager they were set on.
 */
package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.zalrolix.DealsManager;

public class PromoManager {
    private static final String TAG = "m";

    /**
     * Set by updatePromoStatus for non-5 types. A true flag keeps applyPromoCodes from giving that
     * source to the cart, and setting one flag clears the other two.
     */
    public boolean deeplinkApplied = false;
    public boolean notificationPromoApplied = false;
    public boolean overlayApplied = false;

    /**
     * Clears the deeplink, notification and overlay promo state after a successful payment.
     */
    public static void RemovePromoAfterPayment() {
        PromoOverlayLogger.getInstance().reset();

        // Read before clearAll so it still shows whether a deeplink promo was active for this
        // payment.
        String deeplink = DeepLinkManager.sharedController().currentPromoCode;
        boolean shouldNotRequestBecauseDeepLink = false;
        if ((deeplink != null && deeplink.length() > 0)) {
            shouldNotRequestBecauseDeepLink = true;
        }

        // clear out all the current deeplink data
        DeepLinkManager.sharedController().clearAll();
        DeepLinkManager.sharedController().markPromoApplied();
        DeepLinkManager.sharedController().markAllApplied();
        DeepLinkManager.sharedController().currentPromoCode = "";

        // Drops the notification promo and its stored entry.
        PromoCodeController.sharedController().clear();

        // request the overlay again when no deeplink promo was in use
        if (!shouldNotRequestBecauseDeepLink &&
                PromoOverlayManager.getInstance().isEligibleForOverlay() && Cart.getInstance().hasPlacedOrder()) {
            if (!PromoOverlayManager.getInstance().hasAppliedPromo() &&
                    !PromoOverlayManager.getInstance().isPromoAppliedOnLaunch()) {
                // Flags the overlay for refresh only when no deeplink promo was used, the user is
                // eligible and has ordered, and no overlay promo was applied before or on this
                // launch.
                PromoOverlayManager.getInstance().setPendingRefresh(true);
                PromoOverlayManager.getInstance().setPendingRefresh(true);
            }
        }

        if (PromoOverlayManager.getInstance().isPendingRefresh() ||
                PromoOverlayManager.getInstance().isPendingRefresh()) {
            PromoOverlayManager.getInstance().setPendingRefresh(true);
            PromoOverlayManager.getInstance().setPendingRefresh(true);
        }
    }

    // if latest deeplink promo is not applied to cart yet and a deeplink available, apply it
    // if no applicable deeplink promo, and notification promo is not applied to cart yet and a promo available, apply it
    // if no applicable promo, and overlay promo not applied to cart yet and a promo available, apply it
    // o/w, no promo
    public void applyPromoCodes(){
        // Any code already on the cart blocks all three automatic sources below.
        boolean hasCartPromoCode = (!TextUtils.isEmpty(Cart.getInstance().getPromoCode()));

        //deeplink
        if (!deeplinkApplied &&
                !hasCartPromoCode &&
                DeepLinkManager.sharedController().hasPromoCode() ) {
            // Deeplink wins when the cart has no code and this manager has not seen it removed.
            // currentPromoCode mirrors it so the checks below see it.
            Cart.getInstance().setDeepLinkPromoCode(DeepLinkManager.sharedController().getPromoCode());
            DeepLinkManager.sharedController().currentPromoCode = DeepLinkManager.sharedController().getPromoCode();
        } else {
            // Emptying currentPromoCode here makes hasDeepLink false, which opens the notification
            // and overlay branches.
            Cart.getInstance().setDeepLinkPromoCode("");
            DeepLinkManager.sharedController().currentPromoCode = "";
        }

        boolean hasDeepLink = (DeepLinkManager.sharedController().currentPromoCode != null && DeepLinkManager.sharedController().currentPromoCode.length() > 0);

        //notification promo below
        if (!notificationPromoApplied &&
                !hasCartPromoCode &&
                !hasDeepLink &&
                PromoCodeController.sharedController().isAvailable()) {

            // appliedPromoCode records the held code, which then blocks the overlay here and in
            // canShowPromoOverlay.
            Cart.getInstance().setNotificationPromoCode(PromoCodeController.sharedController().getPromoCode());
            PromoCodeController.sharedController().appliedPromoCode = PromoCodeController.sharedController().getPromoCode();
        } else {
            // appliedPromoCode is not reset here, so a code applied on an earlier call still
            // counts as held below.
            Cart.getInstance().setNotificationPromoCode("");
        }

        boolean hasHoldingPromo = (PromoCodeController.sharedController().appliedPromoCode != null && PromoCodeController.sharedController().appliedPromoCode.length() > 0);
        boolean hasDeeplinkOverlay = DeepLinkManager.sharedController().shouldShowOverlay();
        boolean hasDeeplinkPrompt = DeepLinkManager.sharedController().shouldShowPrompt();

        // Pending deals take precedence: the overlay slot is emptied and the self-service check is
        // skipped.
        if (DealsManager.getInstance().hasPendingDeals()) {
            Cart.getInstance().setOverlayPromoCode("");
            return;
        }

        //overlay promo below
        //bypass self-serve orders
        if (!SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
            // Reached only without a self-service order ID; otherwise the overlay slot keeps its
            // value. The overlay code needs no cart, deeplink or held notification code,
            // eligibility, no earlier overlay use, and no deeplink overlay or prompt pending.
            if (!overlayApplied && !hasCartPromoCode &&
                    !hasDeepLink &&
                    !hasHoldingPromo &&
                    PromoOverlayManager.getInstance().isEligibleForOverlay() &&
                    !PromoOverlayManager.getInstance().hasAppliedPromo() &&
                    !PromoOverlayManager.getInstance().isPromoAppliedOnLaunch() &&
                    !hasDeeplinkOverlay && !hasDeeplinkPrompt) {
                Cart.getInstance().setOverlayPromoCode(PromoOverlayManager.getInstance().getPromo());
            } else {
                Cart.getInstance().setOverlayPromoCode("");
            }
        }
    }

    /**
     * Empties the cart's own code; the deeplink, notification and overlay slots are left alone.
     */
    public void clearExtraPromoCode() {
        Cart.getInstance().setPromoCode("");
    }

    /**
     * True when the overlay is active for display and has not been shown, applied, or removed from
     * the cart here. It also needs no held notification code and no deeplink overlay or prompt
     * pending.
     */
    public boolean canShowPromoOverlay() {
        boolean hasHoldingPromo = (PromoCodeController.sharedController().appliedPromoCode != null && PromoCodeController.sharedController().appliedPromoCode.length() > 0);
        boolean hasDeeplinkOverlay = DeepLinkManager.sharedController().shouldShowOverlay();
        boolean hasDeeplinkPrompt = DeepLinkManager.sharedController().shouldShowPrompt();

        return (!overlayApplied && !hasHoldingPromo
            && PromoOverlayManager.getInstance().isActiveForDisplay()
            && !PromoOverlayManager.getInstance().hasShownPromo()
            && !PromoOverlayManager.getInstance().hasAppliedPromo()
            && !PromoOverlayManager.getInstance().isPromoAppliedOnLaunch()
            && !hasDeeplinkOverlay && !hasDeeplinkPrompt) ? true : false;
    }

    // typeId 5 marks the promo of the given ID as used, any other typeId takes it off the cart.
    // return:    0, handled
    //            1, unknown ID for other types
    //            2, unknown ID for type 5
    //            3, deeplink handled and the promo overlay can be shown
    public int updatePromoStatus(int typeId, String ID) {
        // ID is matched ignoring case and must be non-null, since equalsIgnoreCase is called on
        // it.
        if (5 == typeId) {
            if (ID.equalsIgnoreCase("deeplink")) {
                DeepLinkManager.sharedController().markPromoApplied();
                DeepLinkManager.sharedController().markAllApplied();
                DeepLinkManager.sharedController().currentPromoCode = "";
                // The deeplink is cleared before canShowPromoOverlay runs. With an active, unshown
                // overlay and nothing else held, the result is 3.
                if (canShowPromoOverlay()) return 3;
                return 0;
            } else if (ID.equalsIgnoreCase("notification_promocode")) {
                PromoCodeController.sharedController().markConsumed();
                // markConsumed only changes memory, so save makes the consumed flag persistent.
                PromoCodeController.sharedController().save();
                return 0;
            } else if (ID.equalsIgnoreCase("overlay")) {
                PromoOverlayManager.getInstance().markPromoApplied();
                return 0;
            }

            return 2;
        }

        // Other types touch only this manager: the matching cart slot is emptied and its flag set,
        // and the other two flags are reset. Only the source removed last stays blocked.
        if (ID.equalsIgnoreCase("deeplink")) {
            Cart.getInstance().setDeepLinkPromoCode("");
            deeplinkApplied = true;
            overlayApplied = false;
            notificationPromoApplied = false;

            return 0;
        } else if (ID.equalsIgnoreCase("notification_promocode")) {
            Cart.getInstance().setNotificationPromoCode("");
            deeplinkApplied = false;
            overlayApplied = false;
            notificationPromoApplied = true;

            return 0;
        } else if (ID.equalsIgnoreCase("overlay")) {
            Cart.getInstance().setOverlayPromoCode("");
            deeplinkApplied = false;
            overlayApplied = true;
            notificationPromoApplied = false;

            return 0;
        }

        return 1;
    }
}
