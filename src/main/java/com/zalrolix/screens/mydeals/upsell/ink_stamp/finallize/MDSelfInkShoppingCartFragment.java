/*
 * Shows the self-inking stamp cart: the cart item row, the wallet rows, up to three purchase
 * options and the price summary, read from the MDSelfInkStampCart singleton and the inherited
 * promoInfo. onCreateView wires the views and listeners, and onStart calls refreshCart to restore
 * the stored option and clear old rows. Each option handler and wallet row tap ends in
 * updateSummary, which puts the screen into its loading state and calls requestCartUpdate.
 * onCartLoaded then leaves the loading state, sorts promoInfo's options into option1..option3 by
 * type and calls bindCartSummary to fill every row and total. The selected option lives both in
 * the selectedOption field and in the cart singleton, and each handler writes both; subclasses
 * supply the customer address, the checkout, the help action and the title long-press action.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.common.MenuHelper;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.InkStampKeys;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing.InkStampPricing;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplate;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplates;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.PromoInfo;
import com.zalrolix.views.MessageDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public abstract class MDSelfInkShoppingCartFragment extends MDSelfInkWalletFragment {

    protected ImageView                         helpIcon;
    protected Button                            checkoutButton;
    protected LinearLayout                      itemsContainer;
    /**
     * option1Row is the row that offers option 2 and mirrors stampSwitch; option2Row offers option
     * 3 and mirrors secondSwitch. Either may be absent from the layout, so the listener setup
     * checks for null.
     */
    protected ViewGroup                         option1Row;
    protected ViewGroup                         option2Row;

    protected ViewGroup                         contentContainer;
    /**
     * Checked means option 2 is selected and secondSwitch (option 3) is checked only otherwise;
     * the handlers keep the two mutually exclusive, and both unchecked means option 1.
     */
    protected SwitchCompat                      stampSwitch;
    protected SwitchCompat                      secondSwitch;

    protected LinearLayout                      cartContentLayout;
    protected TextView                          emptyMessageText;

    protected TextView                          underlinedText;

    protected TextView                          totalPriceText;
    protected TextView                          recipientNameText;
    protected TextView                          addressText;

    protected MenuItem                          checkoutMenuItem;
    private LinearLayout                        footerLayout;
    /**
     * Button text from the layout, kept so bindCartSummary can put it back after a near-zero total
     * has switched the button to the free-checkout text.
     */
    private CharSequence                        checkoutLabel;

    protected View                              optionDivider;
    protected View                              option1Divider;
    protected View                              option2Divider;

    /**
     * Hidden in onCreateView; only bindCartSummary makes it visible, and only in the US region
     * when the tax is nonzero.
     */
    private LinearLayout                        taxRow;
    private TextView                            taxText;
    /**
     * Wallet rows inside itemsContainer keyed by WalletRow.key; bindCartSummary removes any entry
     * whose key is not among the currently visible walletRows, so the map and the container stay
     * in step.
     */
    private HashMap<String, LinearLayout>       cardRowsByKey = new HashMap<>();



    private Typeface                            typeface = null;

    /**
     * Cart item rows in cart_items_container, keyed by the productKey argument of addItemRow
     * (bindCartSummary passes the caption there). clearItemRows empties both the map and that
     * container, so the next bind inflates a fresh row.
     */
    private HashMap<String, LinearLayout>       itemRowsByName = new HashMap<>();

    private boolean                             updatesPaused = false;

    /**
     * Read by the switches in refreshCart and bindOptionRows, where any value other than 2 or 3
     * takes the option 1 branch.
     */
    private int                                 selectedOption = 1;

    /**
     * Assigned by onCartLoaded from promoInfo options of type 1, 2 and 3. Any of them may be null,
     * so each path checks before reading a name, description or price.
     */
    private PromoInfo.Option                    option1 = null;
    private PromoInfo.Option                    option2 = null;
    private PromoInfo.Option                    option3 = null;
    /**
     * Posts the delayed title long-press; created with the Looper of the thread that constructs
     * the fragment, so the runnable runs there.
     */
    private final Handler longPressHandler = new Handler();

    /**
     * Inflates the cart layout and wires its views in order; any exception is printed and null is
     * returned, which leaves the fragment without a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            View v = inflater.inflate(AppResources.LayoutIds.fragment_shopping_cart, container, false);

            // A new view starts without the retry that checkout sets when the network is down.
            retryPending = false;

            // Needed for onCreateOptionsMenu to be called and add the checkout item.
            setHasOptionsMenu(true);


            checkoutButton = v.findViewById(AppResources.Ids.checkout_button);
            checkoutLabel = checkoutButton.getText();
            checkoutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkout();
                }
            });

            contentContainer = v.findViewById(AppResources.Ids.content_container);
            underlinedText = v.findViewById(AppResources.Ids.underlined_text);
            // Underlines through the paint flags; anti-aliasing keeps the underlined glyphs
            // smooth.
            underlinedText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            underlinedText.getPaint().setAntiAlias(true);
            // The region flag is set before the underlined text is hidden; the text is hidden
            // whatever the region.
            setRegionBadge(v);
            if(underlinedText != null) underlinedText.setVisibility(View.GONE);

            // This view shows the selected option's name passed through appendColon, set by the
            // handlers, refreshCart and bindOptionRows.
            totalPriceText = v.findViewById(AppResources.Ids.selected_option_label);

            stampSwitch = v.findViewById(AppResources.Ids.stamp_switch);
            stampSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Disabled until showLoadingState(false) enables it again, so repeated taps
                    // cannot queue several updates while the summary reloads.
                    stampSwitch.setEnabled(false);

                    // The click has already toggled the switch, so isChecked is the new state:
                    // checked selects option 2 and clears secondSwitch, unchecked falls back to
                    // option 1. The labels change only when the matching option has been loaded.
                    if(stampSwitch.isChecked()) {
                        MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_2);
                        if(option2 != null) {
                            totalPriceText.setText(appendColon(option2.getName()));
                            setTextById(AppResources.Ids.selected_option_description, passThrough(option2.getDescription()));
                            setViewVisible(AppResources.Ids.selected_option_description, true);
                        }
                        selectedOption = MDSelfInkStampCart.OPTION_2;

                        // Keeps option 2 and option 3 exclusive; setChecked does not fire
                        // secondSwitch's click listener, so no second update starts.
                        if(secondSwitch != null && secondSwitch.isChecked()) secondSwitch.setChecked(false);
                    } else {
                        MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_1);
                        if(option1 != null) {
                            totalPriceText.setText(appendColon(option1.getName()));

                            setTextById(AppResources.Ids.selected_option_description, passThrough(option1.getDescription()));
                            setViewVisible(AppResources.Ids.selected_option_description, true);
                        }
                        selectedOption = MDSelfInkStampCart.OPTION_1;
                    }

                    // The new option changes the totals, so the whole summary is requested again
                    // instead of being patched here.
                    updateSummary(false);
                }
            });

            itemsContainer = v.findViewById(AppResources.Ids.items_container);

                option1Divider = v.findViewById(AppResources.Ids.option1_divider);
                option1Row = v.findViewById(AppResources.Ids.option1_row);

                optionDivider = v.findViewById(AppResources.Ids.option_divider);
                option2Divider = v.findViewById(AppResources.Ids.option2_divider);




            // A row tap flips stampSwitch by hand and applies the same rule as the switch itself,
            // read from the state before the tap: checked goes to option 1, unchecked goes to
            // option 2 and clears secondSwitch.
            if(option1Row != null)
                option1Row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    option1Row.setEnabled(false);

                    if(stampSwitch.isChecked()) {
                        MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_1);
                        if(option1 != null) {
                            totalPriceText.setText(appendColon(option1.getName()));
                            setTextById(AppResources.Ids.selected_option_description, passThrough(option1.getDescription()));
                            setViewVisible(AppResources.Ids.selected_option_description, true);

                        }
                        stampSwitch.setChecked(false);
                        selectedOption = MDSelfInkStampCart.OPTION_1;

                    } else {
                        MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_2);
                        if(option2 != null){
                            totalPriceText.setText(appendColon(option2.getName()));
                            setTextById(AppResources.Ids.selected_option_description, passThrough(option2.getDescription()));
                            setViewVisible(AppResources.Ids.selected_option_description, true);
                        }
                        stampSwitch.setChecked(true);

                        if(secondSwitch.isChecked()) secondSwitch.setChecked(false);
                        selectedOption = MDSelfInkStampCart.OPTION_2;

                    }

                    updateSummary(false);
                }
            });



            option2Row = v.findViewById(AppResources.Ids.option2_row);
            secondSwitch = v.findViewById(AppResources.Ids.second_switch);

            if(option2Row != null) {
                option2Row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Same pattern for option 3: the row reads secondSwitch before flipping
                        // it, so checked goes back to option 1 and unchecked selects option 3 and
                        // clears stampSwitch.
                        option2Row.setEnabled(false);

                        if(secondSwitch.isChecked()) {
                            MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_1);
                            if(option1 != null) {
                                totalPriceText.setText(appendColon(option1.getName()));
                                setTextById(AppResources.Ids.selected_option_description, passThrough(option1.getDescription()));
                                setViewVisible(AppResources.Ids.selected_option_description, true);
                            }
                            secondSwitch.setChecked(false);
                            selectedOption = MDSelfInkStampCart.OPTION_1;

                        } else {
                            MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_3);
                            if(option3 != null){
                                totalPriceText.setText(appendColon(option3.getName()));
                                setTextById(AppResources.Ids.selected_option_description, passThrough(option3.getDescription()));
                                setViewVisible(AppResources.Ids.selected_option_description, true);
                            }
                            secondSwitch.setChecked(true);

                            if(stampSwitch.isChecked()) stampSwitch.setChecked(false);
                            selectedOption = MDSelfInkStampCart.OPTION_3;

                        }

                        updateSummary(false);


                    }
                });


                // Attached only when option2Row exists. The click has already toggled the switch,
                // so checked selects option 3 and unchecked returns to option 1.
                secondSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        secondSwitch.setEnabled(false);


                        if(secondSwitch.isChecked()) {
                            MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_3);
                            if(option3 != null){
                                totalPriceText.setText(appendColon(option3.getName()));
                                setTextById(AppResources.Ids.selected_option_description, passThrough(option3.getDescription()));
                                setViewVisible(AppResources.Ids.selected_option_description, true);
                            }
                            selectedOption = MDSelfInkStampCart.OPTION_3;

                            if(stampSwitch != null && stampSwitch.isChecked()) stampSwitch.setChecked(false);

                        } else {
                            MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_1);
                            if(option1 != null) {
                                totalPriceText.setText(appendColon(option1.getName()));
                                setTextById(AppResources.Ids.selected_option_description, passThrough(option1.getDescription()));
                                setViewVisible(AppResources.Ids.selected_option_description, true);
                            }
                            selectedOption = MDSelfInkStampCart.OPTION_1;
                        }

                        updateSummary(false);

                    }
                });
            }

            emptyMessageText = v.findViewById(AppResources.Ids.empty_message_text);
            cartContentLayout = v.findViewById(AppResources.Ids.cart_content_layout);



            // With no item holding content only the empty message is shown; refreshCart repeats
            // this check on every start.
            if(!hasStampItems()) {
                emptyMessageText.setVisibility(View.VISIBLE);
                cartContentLayout.setVisibility(View.GONE);
                emptyMessageText.setText(getResources().getText(AppResources.StringIds.empty_cart_message));
            } else {
                emptyMessageText.setVisibility(View.GONE);
                cartContentLayout.setVisibility(View.VISIBLE);
            }


            taxRow = v.findViewById(AppResources.Ids.tax_row);
            // Stays hidden outside the US, where bindCartSummary never touches it.
            taxRow.setVisibility(View.GONE);
            taxText = v.findViewById(AppResources.Ids.tax_text);

            recipientNameText = v.findViewById(AppResources.Ids.recipient_name_text);
            addressText = v.findViewById(AppResources.Ids.address_text);

            helpIcon = v.findViewById(AppResources.Ids.help_icon);
            // Delegates to the subclass's onInfoClicked.
            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInfoClicked();
                }
            });

            // Gives press feedback by dimming the icon to half opacity on down and restoring it on
            // up; the int overload takes 0 to 255, so 125 is about half. Returning false lets the
            // click listener above still fire.
            helpIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            helpIcon.setAlpha(0.5f);
                        else helpIcon.setAlpha(125);

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            helpIcon.setAlpha(1.0f);
                        else helpIcon.setAlpha(255);

                    }
                    return false;
                }
            });



            // The empty-cart button is restyled to fill the width and centred, then hidden.
            TextView emptyMessageButton = v.findViewById(AppResources.Ids.empty_message_button);
            if(emptyMessageButton != null) {
                LinearLayout.LayoutParams emptyMessageLayoutParams = (LinearLayout.LayoutParams) emptyMessageButton.getLayoutParams();
                if(emptyMessageLayoutParams != null) {
                    emptyMessageLayoutParams.width = MATCH_PARENT;
                    emptyMessageLayoutParams.gravity = Gravity.CENTER;
                    emptyMessageButton.setLayoutParams(emptyMessageLayoutParams);
                }
                emptyMessageButton.setBackgroundResource(AppResources.ColorIds.empty_button_background);
                emptyMessageButton.setTextColor(getResources().getColor(AppResources.ColorIds.empty_button_text));
                emptyMessageButton.setText(AppResources.StringIds.empty_cart_button);
                emptyMessageButton.setVisibility(View.GONE);
            }


            TextView headerTextView = v.findViewById(AppResources.Ids.header_text);
            if(headerTextView != null) headerTextView.setText(AppResources.StringIds.cart_header);


            // Looked up here; no other method of this class reads it.
            footerLayout = v.findViewById(AppResources.Ids.footer_layout);

            return v;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * UK and Ireland share the UK flag; the US hides region_info and shows the US flag; any other
     * region gets the default flag. Both region_flag and, for the US, region_info must exist in v.
     */
    private void setRegionBadge(View v) {
        ImageView flag = v.findViewById(AppResources.Ids.region_flag);
        if (RegionUtils.isUK() || RegionUtils.isIE()) {
            flag.setImageResource(AppResources.DrawableIds.flag_uk);
        }  else {
            if (RegionUtils.isUS()) {
                v.findViewById(AppResources.Ids.region_info).setVisibility(View.GONE);
                flag.setImageResource(AppResources.DrawableIds.flag_us);
            } else {
                flag.setImageResource(AppResources.DrawableIds.flag_default);
            }
        }
    }


    /**
     * When the host is a BaseActivity with a toolbar, holding the toolbar title for five seconds
     * calls onTitleLongPressed; otherwise nothing is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (this.getActivity() != null && this.getActivity() instanceof BaseActivity) {
            Toolbar toolbar = ((BaseActivity) this.getActivity()).getToolbar();
            if (toolbar == null) return;

            TextView title = toolbar.findViewById(AppResources.Ids.toolbar_title);
            if (title != null) {
                attachLongPress(longPressHandler, title, 5000, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onTitleLongPressed();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Detects a press held for delayMs without moving more than touchSlop pixels on either axis,
     * then calls listener on the handler's thread; the listener's return value is ignored.
     */
    private void attachLongPress(Handler handler, View target, long delayMs, View.OnLongClickListener listener) {
        target.setOnTouchListener(new View.OnTouchListener() {
            private int downX;
            private int downY;
            // Raw pixels, not scaled by density, compared with the event's pixel coordinates.
            private int touchSlop = 50;
            // One runnable per listener, so removeCallbacks can cancel exactly the pending press.
            private Runnable pendingRunnable = () -> fireLongPress(listener, target);

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Removing first keeps a second down from queueing a second fire.
                        handler.removeCallbacks(pendingRunnable);
                        downX = x;
                        downY = y;
                        handler.postDelayed(pendingRunnable, delayMs);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // With the press down at (100, 100), a move to (160, 100) differs by 60 >
                        // 50 and cancels the press; a move to (140, 130) stays within 50 on both
                        // axes and keeps it.
                        if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
                            handler.removeCallbacks(pendingRunnable);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(pendingRunnable);
                        break;
                }
                return true; // consume so click doesn't fire
            }

            private void fireLongPress(View.OnLongClickListener l, View v) {
                if (l != null) l.onLongClick(v);
            }
        });
    }

    /**
     * Called after the title has been held for five seconds.
     */
    protected abstract void onTitleLongPressed();

    /**
     * May return null, in which case bindAddress leaves the name and address views unchanged.
     */
    protected abstract BaseAddress getCustomerInfo();

    /**
     * Builds the recipient name and a one-line address from the parts that are not null, with trim
     * removing the outer spaces; for example, with only a last name the leading space added before
     * it is removed.
     */
    public void bindAddress() {
        BaseAddress customer = getCustomerInfo();
        if (customer == null) {
            return;
        }

        String combinedName = "";

        if(customer.getFirstName() != null) combinedName += customer.getFirstName();
        if(customer.getLastName() != null) combinedName += " " + customer.getLastName();

        combinedName = combinedName.trim();

        recipientNameText.setText(combinedName);

        String label = "";

        if(customer.getAddress1() != null) label += customer.getAddress1();
        if(customer.getAddress2() != null) label += " " + customer.getAddress2();
        if(customer.getCity() != null) label += " " + customer.getCity();

        // County is the only part checked with isEmpty, so an empty county adds nothing; the other
        // parts are only null-checked, so an empty address2 leaves a double space between address1
        // and the city.
        if(!TextUtils.isEmpty(customer.getCounty())) label += " " + customer.getCounty();

        if(customer.getState() != null) label += ", " + customer.getState();
        if(customer.getZipCode() != null) label += " " + customer.getZipCode();



        label = label.trim();

        addressText.setText(label);

    }


    /**
     * Three outcomes: offline sets retryPending and shows a toast; with a retry pending it reloads
     * the summary instead of checking out; otherwise performCheckout runs. The flag is cleared
     * only by a successful onCartLoaded (or a new view), so after an offline tap the next online
     * tap refreshes and a later one checks out.
     */
    protected void checkout() {

        if(!DeviceUtils.isNetworkAvailable(getActivity())) {
            retryPending = true;
            ToastMessage.makeText(
                    getActivity(),
                    AppResources.StringIds.no_network,
                    1).show();
            return;
        }

        if(retryPending) {
            updateSummary(false);
            return;
        }

        performCheckout();
    }

    /**
     * Runs only after the network and retry checks in checkout pass.
     */
    protected abstract void performCheckout();

    /**
     * True as soon as one item reports hasContent or has non-null content; an empty item list
     * returns false.
     */
    private boolean hasStampItems() {
        List<MDSelfInkStampCart.CardItem> stampItems = MDSelfInkStampCart.getInstance().getItems();
        MDSelfInkStampCart.CardItem item;
        for(int i = 0; i < stampItems.size(); i++) {
            item = stampItems.get(i);

            if(item.hasContent()) return true;
            if(item.getContent() != null) return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        // The cart is refreshed before the superclass's onStart runs.
        refreshCart();
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Nothing on this screen reacts to the wallet being cleared or refreshed.
     */
    @Override
    protected void onWalletCleared() {
    }

    @Override
    protected void onWalletRefreshed() {
    }

    /**
     * Syncs the switches and option labels to the option stored in the cart singleton, rebinds the
     * address, drops the old item rows and asks for fresh totals; an empty cart shows the empty
     * message instead. Exceptions are printed and swallowed.
     */
    public void refreshCart() {
        try {
            if(hasStampItems()) {

                selectedOption = MDSelfInkStampCart.getInstance().getSelectedOption();

                // 2 checks stampSwitch, 3 checks secondSwitch and 1 clears both; any other value
                // leaves the switches as they are.
                if(selectedOption == 2) {
                    if(stampSwitch != null) stampSwitch.setChecked(true);
                    if(secondSwitch != null) secondSwitch.setChecked(false);
                } else if(selectedOption == 3) {
                    if(secondSwitch != null) secondSwitch.setChecked(true);
                    if(stampSwitch != null) stampSwitch.setChecked(false);
                } else if(selectedOption == 1) {
                    if(secondSwitch != null) secondSwitch.setChecked(false);
                    if(stampSwitch != null) stampSwitch.setChecked(false);
                }

                // The stored option is written back; an unknown value takes the default branch and
                // is stored as OPTION_1. Labels change only once the options have been loaded, so
                // on a first start only the switches move.
                List<PromoInfo.Option> list = promoInfo.getOptions();
                switch(selectedOption) {
                    case 1:
                    default:
                        MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_1);
                        if(list != null && option1 != null){
                            totalPriceText.setText(appendColon(option1.getName()));
                            if(option1 != null) {
                                setTextById(AppResources.Ids.selected_option_description, passThrough(option1.getDescription()));
                                setViewVisible(AppResources.Ids.selected_option_description, true);
                            }
                        }
                        break;
                    case 2:
                        MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_2);
                        if(list != null && option2 != null){
                            totalPriceText.setText(appendColon(option2.getName()));
                            if(list != null) {
                                setTextById(AppResources.Ids.selected_option_description, passThrough(option2.getDescription()));
                                setViewVisible(AppResources.Ids.selected_option_description, true);
                            }
                        }
                        break;
                    case 3:
                        MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_3);
                        if(list != null && option3 != null){
                            totalPriceText.setText(appendColon(option3.getName()));
                            if(list != null) {
                                setTextById(AppResources.Ids.selected_option_description, passThrough(option3.getDescription()));
                                setViewVisible(AppResources.Ids.selected_option_description, true);
                            }
                        }
                        break;
                }

                bindAddress();
                // The old rows are removed so bindCartSummary builds them again from the reloaded
                // totals.
                clearItemRows();

                updateSummary(false);

            } else {
                emptyMessageText.setVisibility(View.VISIBLE);
                cartContentLayout.setVisibility(View.GONE);
                emptyMessageText.setText(getResources().getText(AppResources.StringIds.empty_cart_message));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters the loading state, shows the two option description views only when all three options
     * are loaded, and requests a cart update; INVISIBLE keeps their space in the layout.
     */
    public void updateSummary(boolean banner) {
        showLoadingState(true);


        if(option2 == null || option3 == null || option1 == null) {
            getView().findViewById(AppResources.Ids.option1_description).setVisibility(View.INVISIBLE);
            getView().findViewById(AppResources.Ids.option2_description).setVisibility(View.INVISIBLE);
        } else {
            getView().findViewById(AppResources.Ids.option1_description).setVisibility(View.VISIBLE);
            getView().findViewById(AppResources.Ids.option2_description).setVisibility(View.VISIBLE);
        }

        requestCartUpdate();
    }



    /**
     * GONE removes the view from the layout, unlike the INVISIBLE used for the loading state. The
     * id must exist in the current view.
     */
    private void setViewVisible(int resId, boolean visible) {
        getView().findViewById(resId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks the view up in the fragment's root on each call; it must be a TextView.
     */
    private void setTextById(int resId, String text) {
        TextView tv = getView().findViewById(resId);
        tv.setText(text);
    }

    /**
     * Same lookup as setTextById, used for the subtotal.
     */
    private void setLabelText(int resId, String text) {
        TextView tv = getView().findViewById(resId);
        tv.setText(text);
    }

    /**
     * Lookup failures are ignored, but the map is cleared in every case so addItemRow cannot reuse
     * a removed row.
     */
    private void clearItemRows() {
        try {
            LinearLayout itemsContainer = getView().findViewById(AppResources.Ids.cart_items_container);
            if(itemsContainer != null) itemsContainer.removeAllViews();
        } catch(Exception e) {}

        itemRowsByName.clear();

    }

    /**
     * true swaps each price text for its progress view and disables the checkout button and menu
     * item, both switches, both option rows and the help icon; false reverses all of it. Texts use
     * INVISIBLE so rows keep their size. A missing view throws, and the catch then skips the
     * remaining steps.
     */
    protected void showLoadingState(boolean show) {
        try {
            getView().findViewById(AppResources.Ids.shipping_progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

            getView().findViewById(AppResources.Ids.tax_progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(AppResources.Ids.discount_progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(AppResources.Ids.discount_progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

            getView().findViewById(AppResources.Ids.total_progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(AppResources.Ids.subtotal_progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

            getView().findViewById(AppResources.Ids.checkout_button).setEnabled(!show);

            getView().findViewById(AppResources.Ids.shipping_text).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(AppResources.Ids.tax_text).setVisibility(show ? View.INVISIBLE : View.VISIBLE);

            getView().findViewById(AppResources.Ids.discount_text).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(AppResources.Ids.discount_text).setVisibility(show ? View.INVISIBLE : View.VISIBLE);

            getView().findViewById(AppResources.Ids.total_text).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(AppResources.Ids.subtotal_text).setVisibility(show ? View.INVISIBLE : View.VISIBLE);

            getView().findViewById(AppResources.Ids.code_discount_text).setVisibility(!show ? View.VISIBLE : View.INVISIBLE);

            if(stampSwitch != null) stampSwitch.setEnabled(!show);
            if(secondSwitch != null) secondSwitch.setEnabled(!show);


            if(checkoutMenuItem != null) checkoutMenuItem.setEnabled(!show);
            checkoutButton.setEnabled(!show);
            stampSwitch.setEnabled(!show);
            option1Row.setEnabled(!show);
            option2Row.setEnabled(!show);
            secondSwitch.setEnabled(!show);

            helpIcon.setEnabled(!show);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the screen from promoInfo after a load: the current item row, the wallet rows,
     * subtotal, shipping, tax, discounts, option price differences, checkout text, option rows,
     * the code discount row and a one-time promo message.
     */
    protected void bindCartSummary() {

        String totalPriceString = "";

        if(promoInfo != null) {
            MDSelfInkStampCart.CardItem item = MDSelfInkStampCart.getInstance().getCurrentItem();
            promoInfo.getTotals().getSubtotal();


            if(item != null) {
                String itemName = item.getTemplateId();
                InkStampTemplate product = InkStampTemplates.getInstance().getInkStampTemplate(itemName);





                // Placeholders shown when no template, or a template without name or caption, is
                // found.
                String title = "Product Name";
                String caption = "Caption";

                if(product != null) {
                    if(product.getProductName() != null) title = product.getProductName();
                    if(product.getCaption() != null) caption = product.getCaption();
                }


                if(promoInfo != null) {
                    // The first product's name in promoInfo, when present, replaces the template's
                    // name.
                    if(promoInfo.getProducts() != null && promoInfo.getProducts().size() > 0 && !TextUtils.isEmpty(promoInfo.getProducts().get(0).getProduct_name()))
                        title = promoInfo.getProducts().get(0).getProduct_name();
                }

                String itemPrice = "";

                try {
                    // Any exception in this block, such as a null template, leaves itemPrice
                    // empty, and the item row falls back to the totals' item price below.
                    InkStampPricing.PriceEntry[] priceList = InkStampPricing.getPriceList(product.getOptionID(), item.getDieCutId());

                    if (priceList.length > 0 && priceList[0] != null) {
                        DecimalFormatSymbols symbols = null;
                        try {
                            Locale locale = Locale.getDefault();
                            symbols = new DecimalFormatSymbols(locale);
                            // Forces '.' so Float.valueOf can read the formatted text back; with a
                            // comma separator the format would give "12,5", which Float.valueOf
                            // rejects.
                            symbols.setDecimalSeparator('.');
                        } catch (Exception e) {
                            e.printStackTrace();
                            symbols = null;
                        }

                        String retailPriceStr;
                        DecimalFormat decimalFormat;

                        // ".##" keeps at most two decimals and drops empty ones: 12.5 gives
                        // "12.5", 10.0 gives "10" and 0.5 gives ".5", which Float.valueOf still
                        // reads.
                        if (symbols != null) decimalFormat = new DecimalFormat(".##", symbols);
                        else decimalFormat = new DecimalFormat(".##");

                        double retailPrice = priceList[0].retailPrice;
                        retailPriceStr = decimalFormat.format(retailPrice);

                        try {
                            // The two-decimal text is parsed back so the region formatter gets the
                            // rounded value; if parsing fails the raw price is formatted instead.
                            retailPriceStr = RegionUtils.getRegionPrice(Float.valueOf(retailPriceStr));
                        } catch (Exception e) {
                            e.printStackTrace();
                            retailPriceStr = RegionUtils.getRegionPrice((float) retailPrice);
                        }

                        itemPrice = retailPriceStr;

                        // The unrounded retail price is stored on the cart singleton.
                        MDSelfInkStampCart.getInstance().setRetailPrice(retailPrice);

                        // The subtotal goes through the same rounding and region formatting as the
                        // item price.
                        totalPriceString = decimalFormat.format(promoInfo.getTotals().getSubtotal());

                        try {
                            totalPriceString = RegionUtils.getRegionPrice(Float.valueOf(totalPriceString));
                        } catch (Exception e) {
                            e.printStackTrace();

                            totalPriceString = RegionUtils.getRegionPrice((float) promoInfo.getTotals().getSubtotal());
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }


                // Both strings are set only when the price list lookup succeeded; otherwise all
                // prices come from promoInfo's totals. The caption doubles as the row key.
                if(!itemPrice.isEmpty() && !totalPriceString.isEmpty()) {
                    addItemRow(item.getQuantity(), title, caption, caption, itemPrice, totalPriceString, totalPriceString, totalPriceString);
                } else {
                    addItemRow(item.getQuantity(), title, caption, caption,
                            RegionUtils.getRegionPrice((float) promoInfo.getTotals().getItemPrice()),
                            RegionUtils.getRegionPrice((float) promoInfo.getTotals().getSubtotal()),
                            RegionUtils.getRegionPrice((float) promoInfo.getTotals().getSubtotal()),
                            RegionUtils.getRegionPrice((float) promoInfo.getTotals().getSubtotal()));
                }
            }
        }

        // Visible rows are updated or created and their keys struck from existingNames; keys left
        // over belong to rows that are gone or hidden, which are removed. For example, with rows A
        // and B on screen and visible rows A and C, A is refreshed, C is created and B is removed.
        try {
            if(walletRows != null) {

                ArrayList<String> existingNames = new ArrayList(cardRowsByKey.keySet());

                for(WalletRow wr : walletRows) {
                    if(wr.visible) {
                        updateItemRow(wr);
                        existingNames.remove(wr.key);
                    }
                }

                for(String s : existingNames) {
                    try {
                        if(cardRowsByKey.containsKey(s)) {
                            itemsContainer.removeView(cardRowsByKey.get(s));
                            cardRowsByKey.remove(s);
                        }
                    } catch(Exception e) {}
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Uses the subtotal formatted above when there is one, otherwise the raw subtotal from the
        // totals.
        if(!totalPriceString.isEmpty())
            setLabelText(AppResources.Ids.subtotal_text, totalPriceString);
        else
            setLabelText(AppResources.Ids.subtotal_text, RegionUtils.getRegionPrice((float) promoInfo.getTotals().getSubtotal()));

        // The free-shipping text and colour appear only when both the shipping discount and the
        // shipping cost are at most 0.0001; with any shipping discount the gross shipping amount
        // is shown.
        if(promoInfo.getTotals().getShippingDiscount() <= 0.0001f) {
            if(promoInfo.getTotals().getShipping() <= 0.0001f) {
                setTextById(AppResources.Ids.shipping_text, getResources().getString(AppResources.StringIds.free_shipping));

                TextView shippingField = ((TextView) getView().findViewById(AppResources.Ids.shipping_text));
                shippingField.setText(getResources().getString(AppResources.StringIds.free_shipping));
                shippingField.setTextColor(getResources().getColor(AppResources.ColorIds.free_text));
            } else setTextById(AppResources.Ids.shipping_text, RegionUtils.getRegionPrice((float) promoInfo.getTotals().getShipping()));
        } else setTextById(AppResources.Ids.shipping_text, RegionUtils.getRegionPrice((float) promoInfo.getTotals().getShipping()));

        // Tax is shown only in the US, and only when it is not exactly zero.
        if(RegionUtils.isUS()) {
            if(Float.compare((float)promoInfo.getTotals().getTax(), 0.f) == 0) {
                taxRow.setVisibility(View.GONE);
            } else {
                taxRow.setVisibility(View.VISIBLE);
                taxText.setText(RegionUtils.getRegionPrice((float) promoInfo.getTotals().getTax()));
            }
        }

        if(promoInfo.getTotals().getDiscount() <= 0.001f) {
            getView().findViewById(AppResources.Ids.discount_row).setVisibility(View.GONE);
        } else {
            // The shown discount is derived, not read: subtotal + shipping + tax − total −
            // shipping discount, taken as absolute. For example 20 + 4 + 0 − 15 − 4 gives 5, shown
            // as "-" and the region price of 5.
            float value = (float)Math.abs(promoInfo.getTotals().getSubtotal() + promoInfo.getTotals().getShipping() + promoInfo.getTotals().getTax() - promoInfo.getTotals().getTotal() - promoInfo.getTotals().getShippingDiscount());
            if(value < 0.001f) {//noDiscounts
                getView().findViewById(AppResources.Ids.discount_row).setVisibility(View.GONE);
            } else {
                getView().findViewById(AppResources.Ids.discount_row).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(AppResources.Ids.discount_text)).setText("-" + RegionUtils.getRegionPrice(value));
            }
        }

        ((TextView) getView().findViewById(AppResources.Ids.total_text)).setText(RegionUtils.getRegionPrice((float) promoInfo.getTotals().getTotal()));

        // The shipping note is hidden on every bind.
        setViewVisible(AppResources.Ids.shipping_note, false);

        float difference = (float)(promoInfo.getTotals().getShipping() - promoInfo.getTotals().getShippingDiscount());
        // Whole amounts use the int overload: a difference of 4.00 gives 400 cents, 400 % 100 is
        // 0, so getRegionPrice(4); 3.50 gives 350 and keeps the float.
        int sterling = (int)(difference*100);

        String diffStr;
        if (sterling % 100 == 0) {
            diffStr = RegionUtils.getRegionPrice((int)difference);
        } else {
            diffStr = RegionUtils.getRegionPrice(difference);
        }

        if(option2 != null && option1 != null) {
            // Option prices are strings, and a non-numeric one throws NumberFormatException out of
            // this method. Whole differences use the int overload and others keep their cents:
            // 15.00 − 10.00 shows 5, and 12.50 − 10.00 shows 2.50.
            diffStr  = RegionUtils.getRegionPrice_EffectiveInteger(Float.valueOf(option2.getPrice()) - Float.valueOf(option1.getPrice())); //The difference in the pricing

            // The difference is inserted into the price_format string resource.
            setTextById(AppResources.Ids.option1_price_difference, String.format(getString(AppResources.StringIds.price_format), diffStr));//Get the price string
        }

            // option1Row presents option 2, so it takes option 2's description; option2Row below
            // presents option 3 in the same way.
            if(option2 != null) {
                setTextById(AppResources.Ids.option1_description, passThrough(option2.getDescription()));
                getView().findViewById(AppResources.Ids.option1_description).setVisibility(View.VISIBLE);
            }


            // Option 3's price is compared with option 1, the same way as option 2 above.
            if(option3 != null && option1 != null) {
                diffStr  = RegionUtils.getRegionPrice_EffectiveInteger(Float.valueOf(option3.getPrice()) - Float.valueOf(option1.getPrice())); //The difference in the pricing

                setTextById(AppResources.Ids.option2_price_difference, String.format(getString(AppResources.StringIds.price_format), diffStr));//Get the price string
            }

            if(option3 != null) {
                setTextById(AppResources.Ids.option2_description,  passThrough(option3.getDescription()));
                getView().findViewById(AppResources.Ids.option2_description).setVisibility(View.VISIBLE);
            }


        // The threshold is 0.001, so a total of 0.0005 counts as free.
        if(promoInfo.getTotals().getTotal() < 0.001f) {//If we have nothing to purchase change the checkout text
            checkoutButton.setText(RegionUtils.getString(AppResources.StringIds.checkout_free));

        } else {
            checkoutButton.setText(checkoutLabel);
        }

        // Runs last, so the option rows and the selected-option label reflect the options just
        // loaded.
        bindOptionRows();

        PromoInfo.PromoCode promoCode = null;

        PromoInfo.Totals totals = promoInfo.getTotals();

        List<PromoInfo.PromoCode> list = totals.getPromoCodes();

        // Takes the first promo code whose type is "GC"; later ones are ignored.
        if(list != null && list.size() > 0) {
            for(int i=0;i<list.size();i++) {
                if(list.get(i).getType() != null && list.get(i).getType().equals("GC")) {
                    promoCode = list.get(i);
                    break;
                }
            }
        }

        // The code row appears only when the amount is nonzero and the cart marks the code as
        // applied; its remove button opens a confirmation dialog.
        if(promoCode != null) {
            float amount = (float)promoCode.getAmount();

            if(Math.abs(amount) < 0.001f) {//noDiscounts
                getView().findViewById(AppResources.Ids.code_discount_row).setVisibility(View.GONE);
            } else {
                if(!MDSelfInkStampCart.getInstance().isCodeApplied()) {
                    getView().findViewById(AppResources.Ids.code_discount_row).setVisibility(View.GONE);
                } else {

                    getView().findViewById(AppResources.Ids.code_discount_row).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(AppResources.Ids.code_discount_text)).setText("-" + RegionUtils.getRegionPrice(amount));

                    getView().findViewById(AppResources.Ids.remove_code_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRemoveDialog();
                        }
                    });
                }
            }
        } else {
            getView().findViewById(AppResources.Ids.code_discount_row).setVisibility(View.GONE);
        }

        // The promo message is shown once: the flag stored under the promo key is set right after
        // the dialog opens, so later binds skip it even if the message changes.
        if(totals != null && !TextUtils.isEmpty(totals.getMessage()) && !SecurePreferences.instance().getBoolean(InkStampKeys.getInstance().getKey(MDSelfInkStampCart.PROMO_MESSAGE_KEY), false)) {

            MessageDialog dialog = new MessageDialog(getActivity()) {
                @Override
                protected String getMessage() {
                    return promoInfo.getTotals().getMessage();
                }
            };
            dialog.setCancelable(true);
            dialog.show();
            SecurePreferences.instance().putBoolean(InkStampKeys.getInstance().getKey(MDSelfInkStampCart.PROMO_MESSAGE_KEY), true);
        }

    }

    /**
     * Reuses the row stored under productKey and only refills it; otherwise inflates a new row,
     * adds it to cart_items_container, sets its margins and stores it.
     */
    private void addItemRow(int quantity, String title, String productKey, String caption, String price, String subtotal, String displayPrice, String cost) {

        if(itemRowsByName.containsKey(productKey)) {
            LinearLayout containerLt = itemRowsByName.get(productKey);
            if(containerLt != null) fillCartItemRow(containerLt, quantity, title, caption, price, subtotal, displayPrice, cost);
        } else {
            LinearLayout itemsContainer = getView().findViewById(AppResources.Ids.cart_items_container);

            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout containerLt = (LinearLayout) vi.inflate(AppResources.LayoutIds.cart_item_row, null);
            // Added before its params are read: inflating with a null parent gives the row no
            // layout params, and addView supplies the LinearLayout params the cast below relies
            // on.
            itemsContainer.addView(containerLt);


            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)containerLt.getLayoutParams();


            layoutParams.width = MATCH_PARENT;
            layoutParams.height = WRAP_CONTENT;
            // 15 dp converted to pixels; at density 2.0 each side margin is 30 px.
            layoutParams.leftMargin = (int) (15f * displayMetrics.density);
            layoutParams.rightMargin = (int) (15f * displayMetrics.density);
            containerLt.setLayoutParams(layoutParams);

            fillCartItemRow(containerLt, quantity, title, caption, price,  subtotal, displayPrice, cost);

            itemRowsByName.put(productKey, containerLt);
        }
    }

    /**
     * An existing row is removed and added again after refilling, which moves it to the end; the
     * container's order therefore follows the order of walletRows.
     */
    private void updateItemRow(WalletRow row) {
        if(cardRowsByKey == null) return;

        if (cardRowsByKey.containsKey(row.key)) {
            LinearLayout cl = cardRowsByKey.get(row.key);
            if (cl != null) {
                itemsContainer.removeView(cl);
                fillItemRow(cl, row);
                cl.setTag(row);
                itemsContainer.addView(cl);
            }
        } else {
            createItemRow(row);
        }
    }

    /**
     * Inflates a wallet row, tags it with its WalletRow and registers it in cardRowsByKey before
     * filling it.
     */
    private void createItemRow(WalletRow row) {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout containerLt = (LinearLayout) vi.inflate(AppResources.LayoutIds.wallet_item_row, null);
        containerLt.setTag(row);


        itemsContainer.addView(containerLt);

        cardRowsByKey.put(row.key, containerLt);

        fillItemRow(containerLt, row);

        // A row tap flips the checkbox by hand and updates once; setChecked does not fire the
        // checkbox's click listener, so there is no second update.
        containerLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CompoundButton indicator = view.findViewById(AppResources.Ids.row_checkbox);

                Object tag = view.getTag();

                if(tag != null) {
                    if (indicator.isChecked()) indicator.setChecked(false);
                    else indicator.setChecked(true);

                    updateSummary(false);
                }

            }
        });


        // A tap on the checkbox itself toggles it and updates the summary directly.
        CompoundButton selectIndicator = containerLt.findViewById(AppResources.Ids.row_checkbox);
        selectIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSummary(false);
            }
        });


    }

    /**
     * Does nothing when the inflated row lacks wallet_row_container; otherwise sets title,
     * subtitle, formatted price and check state from the row.
     */
    private void fillItemRow(LinearLayout containerLt, WalletRow row) {
        LinearLayout myContainer = containerLt.findViewById(AppResources.Ids.wallet_row_container);
        if(myContainer == null)
            return;

        ((TextView)containerLt.findViewById(AppResources.Ids.wallet_row_title)).setText(row.title);

        TextView subtitleTv = containerLt.findViewById(AppResources.Ids.wallet_row_subtitle);
        subtitleTv.setText(row.subtitle);

        float amount = row.price;

        ((TextView)containerLt.findViewById(AppResources.Ids.wallet_row_price)).setText(String.format(getString(AppResources.StringIds.price_format), RegionUtils.getRegionPrice(amount)));

        ((CompoundButton) containerLt.findViewById(AppResources.Ids.row_checkbox)).setChecked(row.selected);

        // A subtitle with a link gets the link colour, and tapping it shows the link text in a
        // message dialog.
        if(!TextUtils.isEmpty(row.link)) {
            subtitleTv.setTextColor(getResources().getColor(AppResources.ColorIds.link_text));

            // The value is captured at bind time for the dialog's getMessage.
            final String link = row.link;

            subtitleTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dialog = new MessageDialog(getActivity()) {
                        @Override
                        protected String getMessage() {
                            return link;
                        }
                    };
                    dialog.setCancelable(true);
                    dialog.show();

                }
            });
        }
    }

    /**
     * Fills a cart item row, checking each view for null, and makes the row visible.
     */
    private void fillCartItemRow(LinearLayout containerLt, int quantity, String title, String caption, String price, String subtotal, String displayPrice, String cost) {

        if(containerLt == null) return;

        TextView countTv = containerLt.findViewById(AppResources.Ids.item_quantity);
        if(countTv != null) countTv.setText(String.valueOf(quantity));

        TextView tv = containerLt.findViewById(AppResources.Ids.item_title);
        if(tv != null) {
            tv.setText(title);



            // Easel-type titles get 10 dp text in the DE, FR, IT, ES and BE regions; other regions
            // and titles keep the layout's size.
            if(SizeDescriptions.isEaselType(title)) {

                if(RegionUtils.isDE()) { // change the font size
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if(RegionUtils.isFR()) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if(RegionUtils.isIT()) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if(RegionUtils.isES()) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if(RegionUtils.isBE()) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            }

        }

        TextView priceTv = containerLt.findViewById(AppResources.Ids.item_price);
        if(priceTv != null) {
            priceTv.setText(price);


            // A price equal to the free_price string, ignoring case, gets the free colour.
            if (price.compareToIgnoreCase(getActivity().getResources().getString(AppResources.StringIds.free_price)) == 0)
                priceTv.setTextColor(getResources().getColor(AppResources.ColorIds.free_text));
        }

        TextView subtotalTv = containerLt.findViewById(AppResources.Ids.item_subtotal);
        if(subtotalTv != null) {
            subtotalTv.setText(subtotal);
            // The subtotal's colour follows the item price, not the subtotal text.
            subtotalTv.setTextColor(getResources().getColor(AppResources.ColorIds.item_subtotal_text));

            if (price.compareToIgnoreCase(getActivity().getResources().getString(AppResources.StringIds.free_price)) == 0)
                subtotalTv.setTextColor(getResources().getColor(AppResources.ColorIds.free_text));
        }

        containerLt.setVisibility(View.VISIBLE);

    }

    /**
     * The checkout item is added only when the cart has content, and starts enabled or disabled to
     * match the checkout button.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hasStampItems()) {

            checkoutMenuItem = MenuHelper.CommonMenuCreation(menu, AppResources.StringIds.menu_checkout_title, -1);
            if(checkoutButton != null && checkoutMenuItem != null) {
                if(checkoutButton.isEnabled()) checkoutMenuItem.setEnabled(true);
                else checkoutMenuItem.setEnabled(false);
            }


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the up button to the activity.
        if (item.getItemId() == android.R.id.home) {
            return false;
        }

        if (item.getItemId() == AppResources.Ids.menu_checkout) {
            checkout();
            return true;
        }

        return false;
    }

    /**
     * On success, enables checkout, maps the options by type, binds the summary and clears a
     * pending retry, still toasting any error text. On failure, toasts the error and disables
     * checkout until the next successful load.
     */
    @Override
    public void onCartLoaded(boolean success, String error) {
        showLoadingState(false);

        if(success) {
            if(checkoutButton != null) checkoutButton.setEnabled(true);
            if(checkoutMenuItem != null) checkoutMenuItem.setEnabled(true);



            // Any exception here is not caught, unlike in the binding methods.
            List<PromoInfo.Option> list = promoInfo.getOptions();

            // option2 and option3 start from null for each response, so a response without them
            // hides their rows in bindOptionRows.
            option2 = null;
            option3 = null;

            for(int i=0;list != null && i<list.size();i++) {
                // In UK and Ireland every option is renamed to the same resource string, changing
                // the objects in promoInfo's list, so every later name read sees it.
                if(RegionUtils.isUK() || RegionUtils.isIE())
                    list.get(i).setName(getActivity().getResources().getString(AppResources.StringIds.uk_option_name));


                if(list.get(i).getType() == 1) {
                    option1 = list.get(i);
                }else if(list.get(i).getType() == 2) {
                    option2 = list.get(i);
                } else if(list.get(i).getType() == 3) {
                    option3 = list.get(i);
                }
            }


            bindCartSummary();

            if(retryPending) {
                retryPending = false;
            }

            if(error != null && !error.isEmpty())
                ToastMessage.makeText(
                        MDSelfInkShoppingCartFragment.this.getActivity(),
                        error,
                        1).show();
        } else {

            if(error != null && !error.isEmpty())
                 ToastMessage.makeText(
                        MDSelfInkShoppingCartFragment.this.getActivity(),
                        error,
                        1).show();

            if(checkoutButton != null) checkoutButton.setEnabled(false);
            if(checkoutMenuItem != null) checkoutMenuItem.setEnabled(false);

        }
    }

    protected abstract void onInfoClicked();

    /**
     * With no option list every option row and divider is hidden. Otherwise: option 2 alone shows
     * option1Row and optionDivider; option 3 alone shows option2Row and both dividers; both show
     * everything; neither hides both rows and dividers.
     */
    protected void bindOptionRows() {
        List<PromoInfo.Option> list = promoInfo.getOptions();

        if(list == null) {
            option1Row.setVisibility(View.GONE);
            option1Divider.setVisibility(View.GONE);
            option2Row.setVisibility(View.GONE);
            optionDivider.setVisibility(View.GONE);
            option2Divider.setVisibility(View.GONE);
            return;
        }

            if(option2 == null) { //Hide the row when there is no second option
                option1Row.setVisibility(View.GONE);
                option1Divider.setVisibility(View.GONE);
            } else {
                option1Row.setVisibility(View.VISIBLE);
                option1Divider.setVisibility(View.VISIBLE);
                // The row title is the prefix resource, a space and the option's name.
                setTextById(AppResources.Ids.option1_title, getResources().getString(AppResources.StringIds.option_title_prefix) + " " + option2.getName());
                setViewVisible(AppResources.Ids.option1_title, true);
            }

            if(option3 == null) {
                option2Row.setVisibility(View.GONE);

                if(option2 == null) optionDivider.setVisibility(View.GONE);
                else optionDivider.setVisibility(View.VISIBLE);
                option2Divider.setVisibility(View.GONE);
            } else {
                option2Row.setVisibility(View.VISIBLE);
                optionDivider.setVisibility(View.VISIBLE);
                option2Divider.setVisibility(View.VISIBLE);

                setTextById(AppResources.Ids.option2_title, getResources().getString(AppResources.StringIds.option_title_prefix) + " " + option3.getName());
                setViewVisible(AppResources.Ids.option2_title, true);
            }

        // The selected option is written back to the singleton again, with any value other than 2
        // or 3 stored as OPTION_1.
        switch(selectedOption) {
            case 1:
            default:
                MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_1);
                if(option1 != null) {
                    totalPriceText.setText(appendColon(option1.getName()));
                    if(list != null) {
                        setTextById(AppResources.Ids.selected_option_description, passThrough(option1.getDescription()));
                        setViewVisible(AppResources.Ids.selected_option_description, true);
                    }
                }
                break;
            case 2:
                MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_2);
                if(option2 != null){
                    totalPriceText.setText(appendColon(option2.getName()));
                    if(list != null) {
                        setTextById(AppResources.Ids.selected_option_description, passThrough(option2.getDescription()));
                        setViewVisible(AppResources.Ids.selected_option_description, true);
                    }
                }
                break;
            case 3:
                MDSelfInkStampCart.getInstance().setSelectedOption(MDSelfInkStampCart.OPTION_3);
                if(option3 != null){
                    totalPriceText.setText(appendColon(option3.getName()));
                    if(list != null) {
                        setTextById(AppResources.Ids.selected_option_description, passThrough(option3.getDescription()));
                        setViewVisible(AppResources.Ids.selected_option_description, true);
                    }
                }
                break;
        }
    }


    /**
     * Confirming marks the code as not applied, hides its row at once and reloads the summary;
     * cancelling only dismisses the dialog. Errors while building the dialog are printed.
     */
    private void showRemoveDialog() {
        try {


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


            builder
                    .setTitle(AppResources.StringIds.remove_code_title)
                    .setMessage(AppResources.StringIds.remove_code_message)
                    .setPositiveButton(AppResources.StringIds.remove_code_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MDSelfInkStampCart.getInstance().setCodeApplied(false);

                            try {
                                getView().findViewById(AppResources.Ids.code_discount_row).setVisibility(View.GONE);
                            } catch(Exception e){

                            }

                            updateSummary(false);

                        }
                    })
                    .setNegativeButton(AppResources.StringIds.remove_code_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


            builder.show();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only this flag.
     */
    public void setUpdatesPaused(boolean value) {
        updatesPaused = value;
    }

    /**
     * Adds a trailing colon when missing: "Standard" becomes "Standard:", "Standard:" stays as is,
     * and null or empty is returned unchanged.
     */
    private String appendColon(String s)
    {
        if (!TextUtils.isEmpty(s) && !s.endsWith(":"))
        {
            return TextUtils.concat(s, ":").toString();
        }

        return s;
    }

    /**
     * Returns its argument unchanged; every option description passes through here before display.
     */
    private String passThrough(String d)
    {
        return d;
    }

}
