/*
 * Shows a titled list of developer actions and turns the tapped row index into a call on the
 * registered ActionListener. Two rows open a second dialog of checkboxes, whose ticks are
 * collected in a fresh boolean array and handed to the listener only when Save is pressed.
 * setActionListener must be called before showDialog, because row taps, Close and Save all call
 * the listener without a null check.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.model.ProductType;

/**
 * The developer menu: a list of actions, each handed to the listener.
 */
public class ActionDialog {

    public interface ActionListener {
        void onLogout(ProductType productType, String code);

        void copyInstallId();

        void resetAll();

        void clearPreferences();

        void clearDeepLinks();

        void saveDisplayOptions(boolean ifShowFaceRectOption, boolean disableSpeedWarning, boolean useProEditor,
                                boolean useDebugAppUrl, boolean alwaysUseProd, boolean ifShowAddressDebugDialog);

        void saveCheckoutOptions(boolean disableCCLuhnTest, boolean useAlternateFPPurchaseEventShow,
                                 boolean disableSmartyStreetsFeature, boolean disableDynamicPrice, boolean disableBraintree);

        void quitApp();

        void hideKeyboard();
    }

    /**
     * Row order must match the case numbers in onAction: index 0 is "Log out" and index 7 is "Quit
     * app". Reordering or inserting a label without changing the switch sends taps to the wrong
     * action.
     */
    private static final String[] ACTIONS = {"Log out", "Copy install id", "Clear preferences", "Clear deep links",
            "Display options", "Checkout options", "Reset all", "Quit app"};
    /**
     * Each label's index is the position of its flag among the saveDisplayOptions arguments, so
     * these six labels line up with the six booleans.
     */
    private static final String[] DISPLAY_OPTIONS = {"Show face rectangles", "Disable speed warning", "Use pro editor",
            "Use debug app URL", "Always use production", "Show address debug dialog"};
    /**
     * Same rule for the five flags passed to saveCheckoutOptions.
     */
    private static final String[] CHECKOUT_OPTIONS = {"Disable card Luhn test", "Alternate purchase event",
            "Disable SmartyStreets", "Disable dynamic price", "Disable Braintree"};

    private final Activity activity;
    private ActionListener listener;

    public ActionDialog(Activity activity) {
        this.activity = activity;
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("Developer")
                .setItems(ACTIONS, (dialog, which) -> onAction(which))
                .setNegativeButton("Close", (dialog, which) -> listener.hideKeyboard())
                .show();
    }

    private void onAction(int which) {
        switch (which) {
            case 0:
                // Log out always names the TILES product and passes no code.
                listener.onLogout(ProductType.TILES, null);
                break;
            case 1:
                listener.copyInstallId();
                break;
            case 2:
                listener.clearPreferences();
                break;
            case 3:
                listener.clearDeepLinks();
                break;
            case 4:
                // A fresh all-false array is made on each tap, so the boxes open unticked whatever
                // was saved before. Ticking only "Use pro editor" sets display[2], and Save sends
                // (false, false, true, false, false, false).
                final boolean[] display = new boolean[DISPLAY_OPTIONS.length];
                showOptions(DISPLAY_OPTIONS, display, () -> listener.saveDisplayOptions(display[0], display[1], display[2],
                        display[3], display[4], display[5]));
                break;
            case 5:
                final boolean[] checkout = new boolean[CHECKOUT_OPTIONS.length];
                showOptions(CHECKOUT_OPTIONS, checkout, () -> listener.saveCheckoutOptions(checkout[0], checkout[1],
                        checkout[2], checkout[3], checkout[4]));
                break;
            case 6:
                listener.resetAll();
                break;
            case 7:
                listener.quitApp();
                break;
            default:
                break;
        }
    }

    private void showOptions(String[] names, final boolean[] values, final Runnable save) {
        new AlertDialog.Builder(activity)
                .setMultiChoiceItems(names, values, (dialog, which, isChecked) -> values[which] = isChecked)
                .setPositiveButton("Save", (dialog, which) -> save.run())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
