/*
 * Shows the holiday card shopping cart and keeps its price summary in step with the chosen
 * shipping level. onStart calls refreshCart, which reads the stored level from the
 * MDHolidayCardCart singleton, sets the two shipping switches to match, fills the address, clears
 * the item rows and calls refreshCheckoutButtons. That call shows the loading state and asks for a
 * new quote through checkoutAgain. When onCheckoutResult succeeds, it sorts the shipping methods
 * by service level and calls updateSummary, which rebuilds the item rows, wallet rows, totals and
 * shipping options. Each shipping switch or row click writes the new level to the cart and the
 * shippingLevel field, then runs the same refresh.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.common.MenuHelper;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.mydeaslib.binding.MDHolidayCardShoppingCartBinding;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayItem;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayOrderItem;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayTemplate;
import com.zalrolix.screens.mydeals.upsell.base.holiday.RAHolidayOrderItem;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardOrderInfo;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing.InkStampPricing;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplates;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.views.MessageDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the close action, the toolbar long-press action, the customer address and the
 * real checkout step. orderInfo, walletRows, WalletRow, retryPending and checkoutAgain are used
 * here but declared in the parent wallet fragment.
 */
public abstract class MDHolidayCardShoppingCartFragment extends MDHolidayCardWalletFragment {
    private Typeface typeface = null;
    protected LinearLayout itemsLayout;
    protected TextView emptyCartText;
    protected LinearLayout rowsContainer;
    protected ImageView closeButton;
    protected Button continueButton;
    /**
     * Holds the layout's own label for the continue button. updateSummary swaps in the zero-total
     * text when the total is near zero and restores this label otherwise, so it must be captured
     * before the first summary update.
     */
    private CharSequence continueButtonText;
    /**
     * Wallet row views keyed by WalletRow.key. updateSummary reuses a view whose key is still
     * visible and removes views whose key is hidden or has gone.
     */
    private HashMap<String, LinearLayout> walletRowViews = new HashMap<>();
    /**
     * Order item rows keyed by the key given to addOrderItemRow, which is the design caption.
     * Items with equal captions, or with null captions, share one row, and the later fill
     * overwrites the earlier one. clearItemViews empties this map together with the container so
     * the two stay matched.
     */
    private HashMap<String, LinearLayout> itemViews = new HashMap<>();
    protected SwitchCompat standardShippingSwitch;
    protected ViewGroup expeditedShippingRow;
    protected View expeditedDivider;
    protected SwitchCompat overnightShippingSwitch;
    protected ViewGroup overnightShippingRow;
    protected View shippingDivider;
    protected View overnightDivider;
    protected TextView shippingMethodText;
    private LinearLayout taxRow;
    private TextView taxText;
    private LinearLayout taxRowLayout;
    protected MenuItem checkoutMenuItem;
    /**
     * Mirrors the cart's shipping service level: 1 standard, 2 expedited, 3 overnight, as
     * refreshCart's comment states. refreshCart re-reads it from the cart. The click handlers set
     * it, and updateShippingOptions reads it to choose which caption and estimate to show.
     */
    private int shippingLevel = 1;
    protected ViewGroup headerContainer;
    protected TextView addressText, nameText;
    /**
     * View binding created in onCreateView. hideOptionalViews reads binding.optionalSection, so
     * the binding must be assigned before that call.
     */
    private MDHolidayCardShoppingCartBinding binding = null;
    protected TextView messageView;

    /**
     * Filled from orderInfo's shipping methods in onCheckoutResult by service level 1, 2 and 3,
     * and null until a successful result. Each success resets expedited and overnight to null, but
     * standard keeps its last value if the new list has no level-1 entry. Each caption update is
     * skipped while its entity is null.
     */
    private MDHolidayCardOrderInfo.ShippingMethodEntity standardShippingEntity = null, expeditedShippingEntity = null, overnightShippingEntity = null;

    /**
     * Inflates the binding, wires the continue, shipping and close controls, and sets the starting
     * visibility of the empty-cart text and optional views. Any exception during setup is printed
     * and the method returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            binding = MDHolidayCardShoppingCartBinding.inflate(inflater, container, false);
            View view = binding.getRoot();
			// A fresh view starts with no pending retry. checkout sets the flag when the network
			// is down, and a successful onCheckoutResult clears it.
			retryPending = false;
			// Let us declare that this fragment contains menu items
			setHasOptionsMenu(true);
			
			// The continue button and the checkout menu item both lead to checkout, which does the
			// network, retry and upload checks before proceedToCheckout.
			continueButton = (Button) view.findViewById(AppResources.Ids.continue_button);
			continueButtonText = continueButton.getText();
			continueButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					checkout();
				}
			});

			headerContainer = view.findViewById(AppResources.Ids.header_container);
			messageView = view.findViewById(AppResources.Ids.message_text);
			if(messageView != null) messageView.setVisibility(View.GONE);
			// Hides the optional section and the arrow image so only the cart content shows.
			hideOptionalViews(view);
			shippingMethodText = (TextView)view.findViewById(AppResources.Ids.shipping_method_text);
			// The switch with the expedited_switch id is held as standardShippingSwitch. Checked
			// selects expedited shipping and unchecked falls back to standard.
			standardShippingSwitch = (SwitchCompat)view.findViewById(AppResources.Ids.expedited_switch);
			standardShippingSwitch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View e) {
					// Disabled at once so a second tap cannot start another refresh.
					// refreshCheckoutButtons keeps it disabled through setLoadingState(true), and
					// setLoadingState(false) in onCheckoutResult enables it again.
					standardShippingSwitch.setEnabled(false);

					// CompoundButton toggles itself before calling the click listener, so
					// isChecked already gives the state the user just chose.
					if(standardShippingSwitch.isChecked()){
						// The cart singleton is written first so the quote requested by
						// refreshCheckoutButtons uses the new level.
						MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kExpeditedShipping);

						if(expeditedShippingEntity != null){

							shippingMethodText.setText(appendColon(expeditedShippingEntity.getCaption()));
							setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(expeditedShippingEntity.getCaption_est_business_days()));
							setViewVisibility(AppResources.Ids.shipping_estimate_text, true);

						}

						shippingLevel = MDHolidayCardCart.kExpeditedShipping;
						// Expedited and overnight cannot both be on: choosing expedited unchecks
						// the overnight switch.
						if(overnightShippingSwitch != null && overnightShippingSwitch.isChecked()){
							overnightShippingSwitch.setChecked(false);
						}
					} else{
						MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);

						if(standardShippingEntity != null){

							shippingMethodText.setText(appendColon(standardShippingEntity.getCaption()));
							setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(standardShippingEntity.getCaption_est_business_days()));
							setViewVisibility(AppResources.Ids.shipping_estimate_text, true);

						}

						shippingLevel = MDHolidayCardCart.kStandardShipping;
					}


					// Requests a new quote. Prices and captions are redrawn when onCheckoutResult
					// arrives.
					refreshCheckoutButtons(false);
				}				
			});

			// Parent of the wallet rows that addWalletRow and updateWalletRow insert and reorder.
			rowsContainer = (LinearLayout)view.findViewById(AppResources.Ids.wallet_rows_container);

			expeditedDivider = view.findViewById(AppResources.Ids.expedited_divider); 
			// The expedited row is a larger tap target for the same choice as
			// standardShippingSwitch. It is wired only when the layout has the row.
			expeditedShippingRow = (ViewGroup)view.findViewById(AppResources.Ids.expedited_shipping_row);
			shippingDivider = view.findViewById(AppResources.Ids.shipping_divider);
			overnightDivider = view.findViewById(AppResources.Ids.overnight_divider);
			if(expeditedShippingRow != null)
				expeditedShippingRow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View e) {
						// The row flips the switch itself with setChecked. setChecked does not run
						// the switch's click listener, so this handler writes the level, caption
						// and estimate on its own.
						expeditedShippingRow.setEnabled(false);
						if(standardShippingSwitch.isChecked()){
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
							if(standardShippingEntity != null){

								shippingMethodText.setText(appendColon(standardShippingEntity.getCaption()));
								setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(standardShippingEntity.getCaption_est_business_days()));
								setViewVisibility(AppResources.Ids.shipping_estimate_text, true);

							}
							standardShippingSwitch.setChecked(false);
							shippingLevel = MDHolidayCardCart.kStandardShipping;
						} else{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kExpeditedShipping);
							if(expeditedShippingEntity != null){

								shippingMethodText.setText(appendColon(expeditedShippingEntity.getCaption()));
								setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(expeditedShippingEntity.getCaption_est_business_days()));
								setViewVisibility(AppResources.Ids.shipping_estimate_text, true);

							}
							// Checking the switch marks expedited as chosen. The overnight switch
							// is cleared just below to keep the two choices exclusive.
							standardShippingSwitch.setChecked(true);
							//if overnight button is selected unselect it
							if(overnightShippingSwitch.isChecked())
								overnightShippingSwitch.setChecked(false);
							shippingLevel = MDHolidayCardCart.kExpeditedShipping;
						}
						refreshCheckoutButtons(false);
					}
				});

			overnightShippingRow = (ViewGroup)view.findViewById(AppResources.Ids.overnight_shipping_row);
			overnightShippingSwitch = (SwitchCompat)view.findViewById(AppResources.Ids.overnight_shipping_switch);
			// Both overnight listeners are attached only when the overnight row exists.
			if(overnightShippingRow != null){
				overnightShippingRow.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View e) {
						// Reads the switch before changing it: a checked overnight switch means
						// this tap turns overnight off and goes back to standard.
						overnightShippingRow.setEnabled(false);
						
						if(overnightShippingSwitch.isChecked()){
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
							if(standardShippingEntity != null){

								shippingMethodText.setText(appendColon(standardShippingEntity.getCaption()));
								setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(standardShippingEntity.getCaption_est_business_days()));
								setViewVisibility(AppResources.Ids.shipping_estimate_text, true);

							}
							overnightShippingSwitch.setChecked(false);
							shippingLevel = MDHolidayCardCart.kStandardShipping;
						} else{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kOvernightShipping);
							if(overnightShippingEntity != null){

								shippingMethodText.setText(appendColon(overnightShippingEntity.getCaption()));
								setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(overnightShippingEntity.getCaption_est_business_days()));
								setViewVisibility(AppResources.Ids.shipping_estimate_text, true);

							}
							// Programmatic check, so the overnight switch's own click listener
							// does not run. The expedited switch is cleared just below to keep the
							// two choices exclusive.
							overnightShippingSwitch.setChecked(true);
							//if expedited button is selected unselect it
							if(standardShippingSwitch.isChecked())
								standardShippingSwitch.setChecked(false);
							shippingLevel = MDHolidayCardCart.kOvernightShipping;
						}
						refreshCheckoutButtons(false);
					}
				});
				overnightShippingSwitch.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View e) {
						// As with the expedited switch, the toggle has already happened, so
						// checked means the user just chose overnight.
						overnightShippingSwitch.setEnabled(false);
						if(overnightShippingSwitch.isChecked()){
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kOvernightShipping);
							if(overnightShippingEntity != null){

								shippingMethodText.setText(appendColon(overnightShippingEntity.getCaption()));
								setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(overnightShippingEntity.getCaption_est_business_days()));
								setViewVisibility(AppResources.Ids.shipping_estimate_text, true);

							}
							shippingLevel = MDHolidayCardCart.kOvernightShipping;
							//if expedited button is selected unselect it
							if(standardShippingSwitch != null && standardShippingSwitch.isChecked())
								standardShippingSwitch.setChecked(false);
						} else{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
							if(standardShippingEntity != null){

								shippingMethodText.setText(appendColon(standardShippingEntity.getCaption()));
								setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(standardShippingEntity.getCaption_est_business_days()));
								setViewVisibility(AppResources.Ids.shipping_estimate_text, true);

							}
							shippingLevel = MDHolidayCardCart.kStandardShipping;
						}
						refreshCheckoutButtons(false);
					}				
				});
			}
			emptyCartText = (TextView)view.findViewById(AppResources.Ids.empty_cart_text);
			itemsLayout = (LinearLayout)view.findViewById(AppResources.Ids.items_layout);

			// If there are no items in the cart we will show a text otherwise we should hide that text
			if(!hasItems()) {
				emptyCartText.setVisibility(View.VISIBLE);
				itemsLayout.setVisibility(View.GONE);
				emptyCartText.setText(getResources().getText(AppResources.StringIds.empty_cart_message));
			} else {
				emptyCartText.setVisibility(View.GONE);
				itemsLayout.setVisibility(View.VISIBLE);
			}
						
			taxRow = (LinearLayout)view.findViewById(AppResources.Ids.tax_row);
			// The tax row stays hidden until updateSummary finds a non-zero sales tax in the US
			// region. In other regions it stays hidden.
			taxRow.setVisibility(View.GONE);
			taxText = (TextView)view.findViewById(AppResources.Ids.tax_text);			
			nameText = (TextView)view.findViewById(AppResources.Ids.name_text);
			addressText = (TextView)view.findViewById(AppResources.Ids.address_text);	

			closeButton = (ImageView)view.findViewById(AppResources.Ids.close_button);
			closeButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View e) {
					onCloseClicked();				
				}
			});
			// Dims the close icon while pressed and restores it on release. Returning false lets
			// the click listener still receive the tap that calls onCloseClicked.
			closeButton.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						// API 11 and later take a float alpha from 0 to 1. Older versions use the
						// int overload from 0 to 255, where 125 is about half.
						if(Build.VERSION.SDK_INT >= 11){
							closeButton.setAlpha(0.5f);
						} else {
							closeButton.setAlpha(125);
						}
					} else if(event.getAction() == MotionEvent.ACTION_UP){
						if(Build.VERSION.SDK_INT >= 11){
							closeButton.setAlpha(1.0f);
						} else {
							closeButton.setAlpha(255);
						}
					} 					
					return false;
				}
			});
			
			// The savings banner is set up full width and centred with its colours and text, but
			// it starts as GONE.
			TextView savingsText = (TextView)view.findViewById(AppResources.Ids.savings_text);
			if(savingsText != null){
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)savingsText.getLayoutParams();
				if(lp != null){
					lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
					lp.gravity = Gravity.CENTER;
					savingsText.setLayoutParams(lp);
				}
				savingsText.setBackgroundResource(AppResources.ColorIds.savings_background);				
				savingsText.setTextColor(getResources().getColor(AppResources.ColorIds.savings_text_color));
				savingsText.setText(AppResources.StringIds.savings_message);
				savingsText.setVisibility(View.GONE);
			}
			// Sets the screen title only when the layout has a title view.
			TextView titleText = (TextView)view.findViewById(AppResources.Ids.title_text);
			if(titleText != null){
				titleText.setText(AppResources.StringIds.cart_title);
			}

			taxRowLayout = (LinearLayout)view.findViewById(AppResources.Ids.tax_row_layout);

			return view;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
	}

    /**
     * Uses both the binding and a findViewById lookup. The arrow is optional in the layout, so it
     * is null-checked.
     */
    private void hideOptionalViews(View view) {
        binding.optionalSection.setVisibility(View.GONE);
        ImageView arrow = (ImageView)view.findViewById(AppResources.Ids.arrow_image);
        if(arrow != null){
            arrow.setVisibility(View.GONE);
        }
    }

    /**
     * Abstract method called when the close button has been clicked.
     */

    protected abstract void onCloseClicked();

    /**
     * Abstract method called when the long click on the toolbar has been received.
     */

    public abstract void onToolbarLongClick();

    /**
     * Nothing happens here on this screen. Failure is reported through onCheckoutResult with
     * success false.
     */
    @Override
    protected void onCheckoutFailed() {
    }

    /**
     * Nothing happens here on this screen. The summary is redrawn from onCheckoutResult instead.
     */
    @Override
    protected void onOrderInfoReady() {
    }

    // Used to detect delayed long clicks on the toolbar title
    private final Handler handler = new Handler();

    /**
     * When hosted by an MDActivity, attaches a press-and-hold detector to the toolbar title that
     * calls onToolbarLongClick after 5000 ms. Any other host, or a missing toolbar or title,
     * leaves the title without it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getActivity() instanceof MDActivity) {
            Toolbar toolbar = ((MDActivity) getActivity()).getToolbar();
            if (toolbar != null) {
                TextView logoView = (TextView) toolbar.findViewById(AppResources.Ids.toolbar_title);
                if (logoView != null) {
                    setDelayedLongClick(handler, logoView, 5000, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            onToolbarLongClick();
                            // This return value is ignored, because the touch listener that runs
                            // the callback always consumes the events itself.
                            return false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets a long click listener that actually fires when the user presses down for a certain amount of time. Does not
     * work if the user moves his/her finger around the screen.
     * 
     * @param handler
     *            The handler to use.
     * 
     * @param myView
     *            The view.
     * 
     * @param duration
     *            The amount of time the user must keep his/her finger on the view.
     * 
     * @param listener
     *            The actual long click listener to be fired.
     */

    private void setDelayedLongClick(final Handler handler, final View myView, final long duration,
            final View.OnLongClickListener listener) {
        // Replaces the system long press with a timer. A down event schedules the callback after
        // duration, and up, cancel or moving too far removes it.
        myView.setOnTouchListener(new View.OnTouchListener() {
            private Runnable pendingLongPress = new Runnable() {
                @Override
                public void run() {
                    performLongClick(listener, myView);
                }
            };

            // Position of the last down event, used to measure movement during the press.
            private int downX, downY;
            // Movement limit in the pixel units of MotionEvent.getX and getY.
            private int slop = 50;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int eventX = (int) e.getX();
                int eventY = (int) e.getY();

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Removes any earlier callback before posting, so two down events never
                        // leave two callbacks pending.
                        handler.removeCallbacks(pendingLongPress);
                        downX = eventX;
                        downY = eventY;
                        handler.postDelayed(pendingLongPress, duration);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(pendingLongPress);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Cancels when either axis moves past the slop. For example, a down at
                        // (100,100) and a move to (160,110) give dx 60 > 50, so the long press is
                        // dropped, while a move to (140,130) keeps it.
                        if ((Math.abs(downX - eventX) > slop) || (Math.abs(downY - eventY) > slop)) {
                            handler.removeCallbacks(pendingLongPress);
                        }
                        break;
                    default:
                        break;
                }
                // Consumes every event, so the title gets no ordinary click or system long click
                // while this listener is set.
                return true;
            }

            // The callback runs on the handler's thread after the delay. The null check lets a
            // null listener pass without effect.
            private void performLongClick(View.OnLongClickListener longclick, View view) {
                if (null != longclick)
                    longclick.onLongClick(view);
            }
        });
    }

    /**
     * Builds "first last" and a one-line address from getCustomerInfo. A null customer leaves both
     * texts as they were.
     */
    public void updateAddress() {
        BaseAddress customerInfo = getCustomerInfo();
        if(customerInfo != null) {

            String name = "";

            // If both First name and last name are null, we won't show anything
            if(customerInfo.getFirstName() != null) name += customerInfo.getFirstName();
            // With a null first name the result starts with a space, which trim removes. For
            // example, null and "Doe" give " Doe" and then "Doe".
            if(customerInfo.getLastName() != null) name += " " + customerInfo.getLastName();

            // Lets trim the name
            name = name.trim();

            nameText.setText(name);

            String address = "";
            // Joins the parts with spaces and a ", " before the state. For example, "12 Main St",
            // null, "Springfield", "", "IL", "62701" give "12 Main St Springfield, IL 62701".
            if(customerInfo.getAddress1() != null) address += customerInfo.getAddress1();
            if(customerInfo.getAddress2() != null) address += " " + customerInfo.getAddress2();
            if(customerInfo.getCity() != null) address += " " + customerInfo.getCity();
            // County is skipped when empty as well as when null. The other parts are only
            // null-checked, so an empty part still adds its separator.
            if(!TextUtils.isEmpty(customerInfo.getCounty())) address += " " + customerInfo.getCounty();
            if(customerInfo.getState() != null) address += ", " + customerInfo.getState();
            if(customerInfo.getZipCode() != null) address += " " + customerInfo.getZipCode();

            // Lets trim the address
            address = address.trim();

            addressText.setText(address);
        }
    }

    /**
     * May return null, in which case updateAddress changes nothing.
     */
    protected abstract BaseAddress getCustomerInfo();

    /**
     * Checks run in order: network, then pending retry, then the selected card's upload. Only when
     * all pass does proceedToCheckout run.
     */
    protected void checkout() {
        if(!DeviceUtils.isNetworkAvailable(getActivity())) {
            // Marks a retry so the next tap refreshes prices instead of going ahead with checkout.
            retryPending = true;
            ToastMessage.makeText(getActivity(), AppResources.StringIds.no_network_message, 1).show();
            return;
        }

        // A retry is pending, so just refresh
        if(retryPending) {
            // After a network failure, the first tap only asks for a new quote. retryPending stays
            // set until onCheckoutResult succeeds.
            refreshCheckoutButtons(false);
            return;
        }


        // let us check if there is any selected card item not be uploaded
        try{
            // If the selected card's template has not finished uploading, the activity finishes
            // instead of checking out. Any exception here, such as a null selected item, is
            // printed and control falls through to proceedToCheckout.
            if(MDHolidayCardCart.getInstance()
                    .isUploadDone_CurrentTemplate(MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId())){
            } else {
                getActivity().finish();
                return;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        proceedToCheckout();

    }

    protected abstract void proceedToCheckout();

    /**
     * True as soon as one item is a pure caption or has a photo item. An empty list, or items with
     * neither, gives false.
     */
    private boolean hasItems() {
        List<MDHolidayCardCart.CardItem> items = MDHolidayCardCart.getInstance().getItems();

        for(int x = 0; x < items.size(); x++) {
            MDHolidayCardCart.CardItem item = items.get(x);

            if (item.isPureCaption()) return true;

            if (item.getPhotoItem() != null) return true;
        }
        return false;
    }

    @Override
	public void onStart() {
		// The cart is refreshed before super.onStart, so each return to the screen requests a new
		// quote.
		refreshCart();
		super.onStart();
		
	}

    /**
     * With items, syncs the switches and shipping caption to the stored level, fills the address,
     * clears the item rows and requests a quote. Without items, it shows the empty-cart message.
     * Any exception is printed.
     */
    public void refreshCart() {
        try {
            if(hasItems()) {

                // Refresh the shipping switch (1: standard, 2: expedited, 3: overnight)
                shippingLevel = MDHolidayCardCart.getInstance().getShippingServiceLevel();

                // Only levels 1 to 3 change the switches. Any other value leaves them as they
                // were, though the next block stores it as standard.
                if (shippingLevel == 2) {
                    if (standardShippingSwitch != null)
                        standardShippingSwitch.setChecked(true);
                    if (overnightShippingSwitch != null)
                        overnightShippingSwitch.setChecked(false);
                } else if (shippingLevel == 3) {
                    if (overnightShippingSwitch != null)
                        overnightShippingSwitch.setChecked(true);
                    if (standardShippingSwitch != null)
                        standardShippingSwitch.setChecked(false);
                } else if (shippingLevel == 1) {
                    if (overnightShippingSwitch != null)
                        overnightShippingSwitch.setChecked(false);
                    if (standardShippingSwitch != null)
                        standardShippingSwitch.setChecked(false);
                }

                // orderInfo must already be set. If it is not, the exception is caught below, and
                // the address, item rows and quote request are skipped.
                List<MDHolidayCardOrderInfo.ShippingMethodEntity> shippingEntity = orderInfo.getShippingMethodEntities();
                // Writes the level back to the cart. Anything other than 2 or 3 is stored as
                // standard shipping.
                if (shippingLevel == 2) {
                    MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kExpeditedShipping);

                    if(shippingEntity != null && expeditedShippingEntity != null){

                        shippingMethodText.setText(appendColon(expeditedShippingEntity.getCaption()));
                        if(shippingEntity != null){
                            setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(expeditedShippingEntity.getCaption_est_business_days()));
                            setViewVisibility(AppResources.Ids.shipping_estimate_text, true);
                        }
                    }
                } else if (shippingLevel == 3) {
                    MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kOvernightShipping);
                    if(shippingEntity != null && overnightShippingEntity != null){
                        shippingMethodText.setText(appendColon(overnightShippingEntity.getCaption()));
                        if(shippingEntity != null){
                            setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(overnightShippingEntity.getCaption_est_business_days()));
                            setViewVisibility(AppResources.Ids.shipping_estimate_text, true);
                        }
                    }

                } else {
                    MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
                    if(shippingEntity != null && standardShippingEntity != null){

                        shippingMethodText.setText(appendColon(standardShippingEntity.getCaption()));
                        if(standardShippingEntity != null){
                            setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(standardShippingEntity.getCaption_est_business_days()));
                            setViewVisibility(AppResources.Ids.shipping_estimate_text, true);
                        }
                    }
                }

                updateAddress();
                // Rows are removed here and rebuilt by updateSummary when the quote returns, so
                // stale items do not linger.
                clearItemViews();

                refreshCheckoutButtons(false);

            } else {
                emptyCartText.setVisibility(View.VISIBLE);
                itemsLayout.setVisibility(View.GONE);
                emptyCartText.setText(getResources().getText(AppResources.StringIds.empty_cart_message));
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enters the loading state, sets the estimate labels and requests a new quote with
     * checkoutAgain. In this class, only onCheckoutResult ends the loading state.
     */
    public void refreshCheckoutButtons(boolean isRefreshAll) {
		// Lets set the loading state that will prevent clicks from happening		
		setLoadingState(true);
                
        // Both estimate labels are hidden unless all three shipping methods are known.
        // updateSummary later shows each label on its own when its entity is set.
        if(expeditedShippingEntity == null || overnightShippingEntity == null || standardShippingEntity == null){
			getView().findViewById(AppResources.Ids.expedited_estimate_text).setVisibility(View.INVISIBLE);
			getView().findViewById(AppResources.Ids.overnight_estimate_text).setVisibility(View.INVISIBLE);
		} else{
			getView().findViewById(AppResources.Ids.expedited_estimate_text).setVisibility(View.VISIBLE);
			getView().findViewById(AppResources.Ids.overnight_estimate_text).setVisibility(View.VISIBLE);
        }
		
        checkoutAgain();
		
	}

    /**
     * false maps to GONE, so a hidden view gives up its layout space.
     */
    private void setViewVisibility(int id, boolean visibility){
        getView().findViewById(id).setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * The id must refer to a TextView, otherwise the cast throws.
     */
    private void setViewText(int id, String text){
        ((TextView)getView().findViewById(id)).setText(text);
    }
	

	private void setTextViewText(int id, String text){
		((TextView)getView().findViewById(id)).setText(text); 
	}

	/**
	 * A failure while finding or emptying the container is ignored. itemViews is cleared either
	 * way, so addOrderItemRow will inflate new rows.
	 */
	private void clearItemViews() {
		try {
			LinearLayout layout = (LinearLayout)getView().findViewById(AppResources.Ids.order_items_container);

			if(layout != null) {
				layout.removeAllViews();
			}
		} catch (Exception ex) {

		}
		
		itemViews.clear();
	}
    
    /**
     * While pending, each price text is replaced by its progress indicator and the interactive
     * controls are disabled. INVISIBLE keeps the layout from shifting. Any exception is printed,
     * and controls after the failing call keep their previous state.
     */
    protected void setLoadingState(boolean pendingState) {
    	try {
    		getView().findViewById(AppResources.Ids.shipping_progress).setVisibility(pendingState ? View.VISIBLE : View.INVISIBLE);
    		getView().findViewById(AppResources.Ids.tax_progress).setVisibility(pendingState ? View.VISIBLE : View.INVISIBLE);
    		getView().findViewById(AppResources.Ids.discount_progress).setVisibility(pendingState ? View.VISIBLE : View.INVISIBLE);
    		getView().findViewById(AppResources.Ids.discount_progress).setVisibility(pendingState ? View.VISIBLE : View.INVISIBLE);
    		getView().findViewById(AppResources.Ids.total_progress).setVisibility(pendingState ? View.VISIBLE : View.INVISIBLE);
    		getView().findViewById(AppResources.Ids.subtotal_progress).setVisibility(pendingState ? View.VISIBLE : View.INVISIBLE);
    		// The continue button is set both by id here and through the field below, and the two
    		// refer to the same view from onCreateView.
    		getView().findViewById(AppResources.Ids.continue_button).setEnabled(pendingState ? false : true);
    		getView().findViewById(AppResources.Ids.shipping_price_text).setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
    		getView().findViewById(AppResources.Ids.tax_text).setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
    		getView().findViewById(AppResources.Ids.discount_price_text).setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
    		getView().findViewById(AppResources.Ids.discount_price_text).setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
    		getView().findViewById(AppResources.Ids.total_price_text).setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
    		getView().findViewById(AppResources.Ids.subtotal_price_text).setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
    		getView().findViewById(AppResources.Ids.gift_card_price_text).setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);

            // The first pass over the switches and menu item is null-checked. The later lines call
            // the fields directly and rely on the exception handler.
            if(standardShippingSwitch != null) standardShippingSwitch.setEnabled(pendingState ? false : true);
            if(overnightShippingSwitch != null) overnightShippingSwitch.setEnabled(pendingState ? false : true);
            if(checkoutMenuItem != null) {
                checkoutMenuItem.setEnabled(pendingState ? false : true);
            }

            continueButton.setEnabled(pendingState ? false : true);
            standardShippingSwitch.setEnabled(pendingState ? false : true);
            expeditedShippingRow.setEnabled(pendingState ? false : true);
            overnightShippingRow.setEnabled(pendingState ? false : true);
            overnightShippingSwitch.setEnabled(pendingState ? false : true);
            closeButton.setEnabled(pendingState ? false : true);
            
        } catch (Exception e) {
            e.printStackTrace();
        }		
    }

    /**
     * Updates the payment summary UI display
     */

    protected void updateSummary() {
        // These strings outlive each loop iteration. A failing item keeps the previous item's
        // values, and the last values decide which row form is used.
        String unitPriceString = "";
        String totalPriceString = "";

        // Only build the item rows when the order has items
        if (orderInfo != null && orderInfo.getItems() != null && !orderInfo.getItems().isEmpty()) {

            // The selected greeting card and self-inking stamp are matched to order items by
            // design id.
            MDBaseHolidayItem holidayCardItem = MDHolidayCardCart.getInstance().getSelectedCardItem();
            MDBaseHolidayItem inkCartItem = MDSelfInkStampCart.getInstance().getSelectedCardItem();
            MDBaseHolidayItem currentCartItem = null;

            List<MDBaseHolidayOrderItem> items = orderInfo.getItems();

            for (int i = 0; i < items.size(); i++) {
                MDBaseHolidayTemplate design = null;
                MDBaseHolidayPriceEntry[] priceList = null;

                MDBaseHolidayOrderItem orderItem = items.get(i);

                // Let us check if the order item is for a greeting card
                if(holidayCardItem != null && TextUtils.equals(holidayCardItem.getTemplateId(), orderItem.getDesign_id())) {
                    // Lets get the greeting card template
                    design = MDHolidayCardTemplateManager.getHolidayCardTemplate(orderItem.getDesign_id());

                    if (design != null) {
                        // Also the unit price
                        priceList = HolidayCardPriceLoader.getPriceList(design.getOptionID(), holidayCardItem.getDieCutId());

                        currentCartItem = holidayCardItem;
                    }
                }

                // Let us check if the order item is for a self inking stamp
                if(inkCartItem != null && TextUtils.equals(inkCartItem.getTemplateId(), orderItem.getDesign_id())) {
                    // Lets get the ink stamp template
                    MDBaseHolidayTemplate inkStampTemplate = InkStampTemplates.getInstance().getInkStampTemplate(orderItem.getDesign_id());

                    if (inkStampTemplate != null) {
                        // Also the unit price
                        priceList = InkStampPricing.getPriceList(inkStampTemplate.getOptionID(), inkCartItem.getDieCutId());

                        design = inkStampTemplate;
                        currentCartItem = inkCartItem;
                    }
                }

                // currentCartItem is declared outside the loop. An order item that matches neither
                // cart therefore takes the quantity and item from the previous iteration, or its own
                // count when no earlier item matched.
                int quantity = currentCartItem != null ? currentCartItem.getQuantity() : orderItem.getCount();
                String caption = null;
                String productName = null;

                //Holiday Card Order Template
                if (orderItem.isReturningAddressOrderItem()) {
                    MDHolidayCardAddressDesignTemplate returningAddressTemplate = MDHolidayCardTemplateManager.getInstance()
                            .getReturningAddressTemplate(orderItem.getDesign_id());

                    // Lets get the product name from the returning address order item second
                    if (!TextUtils.isEmpty(orderItem.getProduct_name())) {
                        productName = orderItem.getProduct_name();
                    } else {
                        // If there is no product name from the order item, we get it from the returning address template
                        if (returningAddressTemplate == null || TextUtils.isEmpty(returningAddressTemplate.getCaption())) {
                            productName = "";
                        } else {
                            productName = returningAddressTemplate.getCaption();
                        }
                    }

                    // Forces '.' as the decimal separator so Float.valueOf can parse the formatted
                    // text in any locale. For example, 12.499 formats as "12.5" and parses back to
                    // 12.5.
                    DecimalFormatSymbols decimalSymbols = null;

                    try {
                        Locale currentLocal = Locale.getDefault();
                        decimalSymbols = new DecimalFormatSymbols(currentLocal);
                        decimalSymbols.setDecimalSeparator('.');
                    } catch (Exception e) {
                        e.printStackTrace();
                        decimalSymbols = null;
                    }

                    DecimalFormat df = null;
                    if (decimalSymbols != null) {
                        // The ".##" pattern keeps at most two decimals and drops trailing zeros.
                        // If the symbols could not be built, the default locale symbols are used.
                        df = new DecimalFormat(".##", decimalSymbols);
                    } else {
                        df = new DecimalFormat(".##");
                    }

                    // Stores the unit price under "priceOrg" in the cart's returning-address JSON
                    // when that object exists.
                    JSONObject returningAddressJSON = MDHolidayCardCart.getInstance().getReturningAddressJSON();
                    // The cast requires returning-address items to be RAHolidayOrderItem. This
                    // branch has no surrounding catch, so another type throws out of
                    // updateSummary.
                    double costValue = ((RAHolidayOrderItem) orderItem).getPrice();

                    if (returningAddressJSON != null) {
                        try {
                            returningAddressJSON.put("priceOrg", costValue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String costString = df.format(costValue);
                    try {
                        // If the rounded text cannot be parsed, the raw value is formatted
                        // instead.
                        unitPriceString = RegionUtils.getRegionPrice(Float.valueOf(costString));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        unitPriceString = RegionUtils.getRegionPrice((float) costValue);
                    }

                    costString = df.format(orderItem.getAmount());
                    try {
                        totalPriceString = RegionUtils.getRegionPrice(Float.valueOf(costString));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        totalPriceString = RegionUtils.getRegionPrice(orderItem.getAmount());
                    }

                    // The order's count replaces any quantity taken from the cart for
                    // returning-address rows.
                    quantity = orderItem.getCount();
                } else {
                    // A null design or price list throws here and is printed. The row is then
                    // built from whatever price strings remain from earlier items, or from the
                    // order amount if they are empty.
                    try {
                        productName = design.getProductName();
                        caption = design.getCaption();

                        if (!TextUtils.isEmpty(orderItem.getProduct_name())) {
                            productName = orderItem.getProduct_name();
                        }

                        double costValue = 0;

                        // Greeting cards take the retail price whose qty equals the cart quantity,
                        // and the last matching entry wins. For example, entries 25 at 30.00 and
                        // 50 at 55.00 with quantity 50 give 55.00, and no match leaves 0.
                        if (currentCartItem instanceof MDHolidayCardCart.CardItem) {
                            // Now let us try to find the corresponding price
                            for (int x = 0; x < priceList.length; x++) {
                                MDBaseHolidayPriceEntry entry = priceList[x];

                                if (entry.qty == currentCartItem.getQuantity()) {
                                    costValue = entry.retailPrice;
                                }
                            }
                        } else if (currentCartItem instanceof MDSelfInkStampCart.CardItem) {
                            // Stamps take the first price entry whatever the quantity. An empty
                            // list leaves the price at 0.
                            if (priceList.length > 0) {
                                costValue = priceList[0].retailPrice;
                            }
                        }

                        DecimalFormatSymbols decimalSymbols = null;

                        try {
                            Locale currentLocal = Locale.getDefault();
                            decimalSymbols = new DecimalFormatSymbols(currentLocal);
                            decimalSymbols.setDecimalSeparator('.');
                        } catch (Exception e) {
                            e.printStackTrace();
                            decimalSymbols = null;
                        }

                        DecimalFormat df = null;
                        if (decimalSymbols != null) {
                            df = new DecimalFormat(".##", decimalSymbols);
                        } else {
                            df = new DecimalFormat(".##");
                        }

                        String costString = df.format(costValue);
                        try {
                            unitPriceString = RegionUtils.getRegionPrice(Float.valueOf(costString));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            unitPriceString = RegionUtils.getRegionPrice((float) costValue);
                        }
                        // Writes the chosen retail price back onto the cart item.
                        currentCartItem.setRetailPrice(costValue);

                        costString = df.format(orderItem.getAmount());
                        try {
                            totalPriceString = RegionUtils.getRegionPrice(Float.valueOf(costString));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            totalPriceString = RegionUtils.getRegionPrice(orderItem.getAmount());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Formatted strings are used only when both are non-empty. Otherwise all four
                // price fields show the order amount.
                if (!unitPriceString.isEmpty() && !totalPriceString.isEmpty()) {
                    // The caption is passed as both the row key and the caption, which is why
                    // items with equal captions share a row.
                    addOrderItemRow(orderItem, quantity, productName, caption, caption, unitPriceString, totalPriceString, totalPriceString, totalPriceString);
                } else {
                    addOrderItemRow(orderItem, quantity, productName, caption, caption, RegionUtils.getRegionPrice(orderItem.getAmount()), RegionUtils.getRegionPrice(orderItem.getAmount()), RegionUtils.getRegionPrice(orderItem.getAmount()), RegionUtils.getRegionPrice(orderItem.getAmount()));
                }
            }
        }

        //update wallet items
        try {
            // Hidden rows are skipped, so their keys stay in the removal list and their views are
            // dropped in the second loop.
            if (walletRows != null) {
                ArrayList<String> walletRowKeysTobeRemoved = new ArrayList<>(walletRowViews.keySet());
                for (WalletRow row : walletRows) {
                    if (!row.visible) continue;

                    updateWalletRow(row);
                    // Removes the first matching key. Visible rows with duplicate keys share one
                    // view.
                    walletRowKeysTobeRemoved.remove(row.key);
                }

                for (String key : walletRowKeysTobeRemoved) {
                    try {
                        if (walletRowViews.containsKey(key)) {
                            LinearLayout rowView = walletRowViews.get(key);
                            rowsContainer.removeView(rowView);
                            walletRowViews.remove(key);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!totalPriceString.isEmpty()) {
			// The subtotal comes from the order's price block, not from the item rows above.
			setTextViewText(AppResources.Ids.subtotal_price_text, RegionUtils.getRegionPrice((float)orderInfo.getPrices().getSubtotal()));
		} else {
			setTextViewText(AppResources.Ids.subtotal_price_text, RegionUtils.getRegionPrice((float)orderInfo.getPrices().getSubtotal()));
		}
        
        // Without a shipping discount, a zero shipping price shows the free label
        if (orderInfo.getPrices().getShipping_discount() <= 0.0001f) {
            // Thresholds of 0.0001 treat float residue as zero. With no shipping discount, a zero
            // amount shows the free label in the free colour.
            if (orderInfo.getPrices().getShipping_amt() <= 0.0001f) {
                setViewText(AppResources.Ids.shipping_price_text, getResources().getString(AppResources.StringIds.free_label));
                ((TextView) getView().findViewById(AppResources.Ids.shipping_price_text)).setText(getResources().getString(AppResources.StringIds.free_label));
                ((TextView) getView().findViewById(AppResources.Ids.shipping_price_text)).setTextColor(getResources().getColor(AppResources.ColorIds.free_price_color));
            } else {
                setViewText(AppResources.Ids.shipping_price_text, RegionUtils.getRegionPrice((float)orderInfo.getPrices().getShipping_amt()));
            }
        } else {
            // With a shipping discount, the raw shipping amount is shown even when the discount
            // covers it. The discount then enters the promotion figure below.
            setViewText(AppResources.Ids.shipping_price_text, RegionUtils.getRegionPrice((float)orderInfo.getPrices().getShipping_amt()));
        }

		// Only set the tax value for US
		if(RegionUtils.isUS()) {


            // Let us check the sales tax value, if it is 0, we should hide the tax row
            if(Float.compare((float)orderInfo.getPrices().getSales_tax(), 0.0f) == 0) {
                // Exact comparison with zero: any non-zero tax, even 0.001, shows the row.
                taxRow.setVisibility(View.GONE);
            } else {
                taxRow.setVisibility(View.VISIBLE);
                taxText.setText(RegionUtils.getRegionPrice((float)orderInfo.getPrices().getSales_tax()));
            }
        }

		// Promotion amount derived from the order prices
		if(orderInfo.getPrices().getDiscount() <= 0.001f){
			getView().findViewById(AppResources.Ids.discount_row).setVisibility(View.GONE);
		} else {
			// The promotion is what the total does not explain: subtotal + shipping + tax − total
			// − shipping discount. For example, 50 + 8 + 4 − 52 − 2 gives 8, shown as a minus
			// price of 8.
			float promotionAmount =  (float)Math.abs(orderInfo.getPrices().getSubtotal() + orderInfo.getPrices().getShipping_amt() +
                    orderInfo.getPrices().getSales_tax() - orderInfo.getPrices().getTotal() -
                    orderInfo.getPrices().getShipping_discount());

			// The derived amount can still be near zero when the discount field is set. In that
			// case the row is hidden.
			if(promotionAmount < 0.001f){
				getView().findViewById(AppResources.Ids.discount_row).setVisibility(View.GONE);			
			} else{
				getView().findViewById(AppResources.Ids.discount_row).setVisibility(View.VISIBLE);
				((TextView)getView().findViewById(AppResources.Ids.discount_price_text)).setText("-" + RegionUtils.getRegionPrice(promotionAmount));
			}			
		}		
		
		((TextView)getView().findViewById(AppResources.Ids.total_price_text)).setText(RegionUtils.getRegionPrice((float)orderInfo.getPrices().getTotal()));
		
		// The summary note is hidden on every update.
		setViewVisibility(AppResources.Ids.summary_note, false);

		float shippingCost = (float)(orderInfo.getPrices().getShipping_amt() - orderInfo.getPrices().getShipping_discount()); 
		String shippingCostStr = 	(int)(shippingCost * 100) % 100 == 0 ? RegionUtils.getRegionPrice((int)shippingCost) : RegionUtils.getRegionPrice(shippingCost);
        
        if(expeditedShippingEntity != null && standardShippingEntity != null){
            // The extra cost is the expedited amount minus the standard amount. Whole differences
            // show without cents: 12.99 - 5.99 gives 7, and 10.50 - 5.99 gives 4.51.
            String expeditedDiffStr = RegionUtils.getRegionPrice_EffectiveInteger(
				Float.valueOf(expeditedShippingEntity.getAmount()) - Float.valueOf(standardShippingEntity.getAmount()));
            setViewText(AppResources.Ids.expedited_price_text, String.format(getString(AppResources.StringIds.additional_price_format), expeditedDiffStr));
        }

		// Shows the expedited estimate whenever its entity exists, even if refreshCheckoutButtons
		// hid it because another entity was missing.
		if(expeditedShippingEntity != null) {
			setViewText(AppResources.Ids.expedited_estimate_text, formatBusinessDays(expeditedShippingEntity.getCaption_est_business_days()));

			getView().findViewById(AppResources.Ids.expedited_estimate_text).setVisibility(View.VISIBLE);
		}

        if(overnightShippingEntity != null && standardShippingEntity != null){
            String overnightDiffStr = RegionUtils.getRegionPrice_EffectiveInteger(
                    Float.valueOf(overnightShippingEntity.getAmount()) - Float.valueOf(standardShippingEntity.getAmount()));
            setViewText(AppResources.Ids.overnight_price_text, String.format(getString(AppResources.StringIds.additional_price_format), overnightDiffStr));
        }

        if(overnightShippingEntity != null) {
			setViewText(AppResources.Ids.overnight_estimate_text, formatBusinessDays(overnightShippingEntity.getCaption_est_business_days()));

			getView().findViewById(AppResources.Ids.overnight_estimate_text).setVisibility(View.VISIBLE);
		}

        // Lets handle the case when the total amount is effectively zero
        if(orderInfo.getPrices().getTotal() < 0.001f) {
            // A total below 0.001 swaps the button to the zero-total text. Any other total
            // restores the label saved in onCreateView.
            continueButton.setText(Localizer.getString(AppResources.StringIds.zero_total_button_text));
        } else {
            continueButton.setText(continueButtonText);
        }

		// Runs after the prices so the shipping rows match the entities chosen in
		// onCheckoutResult.
		updateShippingOptions();

        MDHolidayCardOrderInfo.PricesEntity prices = orderInfo.getPrices();
        List<MDHolidayCardOrderInfo.PromoInfoEntity> promoInfoEntityList = prices.getPromo_info();
        // Find the first gift card entry in the promo list
        MDHolidayCardOrderInfo.PromoInfoEntity promo = null;
        // Takes the first promo entry whose type is "GC" and ignores any later ones.
        if (promoInfoEntityList != null && promoInfoEntityList.size()>0) {
            for (int i=0; i<promoInfoEntityList.size(); i++) {
                if (promoInfoEntityList.get(i).getType() != null && promoInfoEntityList.get(i).getType().equals("GC")) {
                    promo = promoInfoEntityList.get(i);
                    break;
                }
            }
        }

        // The gift card row shows only when the promo amount is non-negligible and the cart's
        // apply flag is set. In that case the apply row is hidden. When the flag is off, the apply
        // row keeps its current visibility.
        if (promo != null) {
            float amount = (float)promo.getDiscount();
            if(Math.abs(amount) < 0.001f){
                getView().findViewById(AppResources.Ids.gift_card_row).setVisibility(View.GONE);
            } else {
                if (MDHolidayCardCart.getInstance().isApplyGiftCard()) { // user want to use gift card
                    getView().findViewById(AppResources.Ids.gift_card_row).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(AppResources.Ids.gift_card_price_text)).setText("-" + RegionUtils.getRegionPrice(amount));
                    getView().findViewById(AppResources.Ids.apply_gift_card_row).setVisibility(View.GONE);
                } else {
                    getView().findViewById(AppResources.Ids.gift_card_row).setVisibility(View.GONE);
                }
            }
        } else {
            getView().findViewById(AppResources.Ids.gift_card_row).setVisibility(View.GONE);
        }
		// this is for promotion overlays
		if (prices != null && !TextUtils.isEmpty(prices.getOverlay_url())){
            // The overlay appears at most once per stored preference. The flag is saved as soon as
            // the dialog is shown, not when it is dismissed.
            boolean isAlreadyPrompted = SecurePreferences.instance().getBoolean(MDHolidayCardCart.kOverlayDialogPrompted, false);
			if(!isAlreadyPrompted){ // show the overlay only once
                MessageDialog eCardOverlayDialog = new MessageDialog(getActivity()){
                    @Override
                    protected String getContentUrl(){
                        // Reads orderInfo when the dialog asks for the URL, so it sees the order
                        // held at that moment.
                        return orderInfo.getPrices().getOverlay_url();
                    }
                };
                eCardOverlayDialog.setCancelable(true);
                eCardOverlayDialog.show();
                SecurePreferences.instance().putBoolean(MDHolidayCardCart.kOverlayDialogPrompted, true);
            }
        }
	}

	/**
	 * Reuses the row stored under key and refills it. Otherwise it inflates a new row, attaches it
	 * and records it.
	 */
	private void addOrderItemRow(MDBaseHolidayOrderItem orderItem, int quantity, String productName, String key, String caption, String unitPrice, String totalPrice, String beforeDiscount, String afterDiscount){
		if(itemViews.containsKey(key)) {
			LinearLayout row = itemViews.get(key);

			if(row != null) {
				fillOrderItemRow(orderItem, row, quantity, productName, caption, unitPrice, totalPrice, beforeDiscount, afterDiscount);
			}
		} else {
			LinearLayout container = (LinearLayout)getView().findViewById(AppResources.Ids.order_items_container);
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
			LinearLayout row = (LinearLayout)inflater.inflate(AppResources.LayoutIds.order_item_row, null);
			// Added before its params are read: inflating with a null parent leaves no params, and
			// addView gives the row LinearLayout params, which makes the cast below valid.
			container.addView(row);
            // We need to set the width of the row to fill the parent
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) row.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // 15 dp margins converted to pixels. For example, density 2.0 gives 30 px on each
            // side.
            layoutParams.leftMargin = (int) (15 * metrics.density);
            layoutParams.rightMargin = (int) (15 * metrics.density);
            row.setLayoutParams(layoutParams);
			fillOrderItemRow(orderItem, row, quantity, productName, caption, unitPrice, totalPrice, beforeDiscount, afterDiscount);
			
			itemViews.put(key, row);
		}
	}

    /**
     * An existing view is removed and added again at the end. Calling this in walletRows order
     * therefore reorders the views, so views A,B become B,A when the visible order is B,A.
     */
    private void updateWalletRow(WalletRow row){
        //check if we have a view(row) for this data, which has the same "key" value as the "row"
        if(walletRowViews == null) return;
        if(walletRowViews.containsKey(row.key)){
            LinearLayout walletRowView = walletRowViews.get(row.key);

            if(walletRowView != null) {
                rowsContainer.removeView(walletRowView);
                fillWalletRow(walletRowView, row);
                walletRowView.setTag(row);
                rowsContainer.addView(walletRowView);
            }
        } else{
            addWalletRow(row);
        }
    }

    /**
     * Inflates a row, tags it with its data, appends it to the container and records it under
     * row.key before filling it.
     */
    private void addWalletRow(WalletRow row){
        //if the key does not exist in the view list, then create a new one
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rowView = (LinearLayout)inflater.inflate(AppResources.LayoutIds.wallet_row, null);
        rowView.setTag(row);
        rowsContainer.addView(rowView);
        walletRowViews.put(row.key, rowView);

        fillWalletRow(rowView, row);
        rowView.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // The row is a larger tap target for its checkbox. It flips the checkbox with
                // setChecked, which does not run the checkbox's click listener, so it requests the
                // refresh itself.
                CompoundButton rowCheckbox = (CompoundButton)v.findViewById(AppResources.Ids.wallet_row_checkbox);
                if(v.getTag() == null) return;

                boolean selected =  rowCheckbox.isChecked();
                if(!selected) rowCheckbox.setChecked(true);
                else  rowCheckbox.setChecked(false);

                refreshCheckoutButtons(false);

            }
        });

        //handle click event on compound button(checkbox) click
        ((CompoundButton)rowView.findViewById(AppResources.Ids.wallet_row_checkbox)).setOnClickListener(new OnClickListener(){
            // The checkbox has already toggled itself before this runs, so only the quote refresh
            // is needed.
            @Override
            public void onClick(View v) {
                refreshCheckoutButtons(false);
            }
        });
    }

    /**
     * A row whose layout lacks the content container is left unfilled. The amount uses the same
     * additional-price format as the shipping options.
     */
    private void fillWalletRow(LinearLayout rowView, WalletRow row){
        LinearLayout container = (LinearLayout)rowView.findViewById(AppResources.Ids.wallet_row_content);
        if(container == null) return;
        ((TextView)rowView.findViewById(AppResources.Ids.wallet_row_title)).setText(row.title);
        TextView rowInfoData =((TextView)rowView.findViewById(AppResources.Ids.wallet_row_subtitle));
        rowInfoData.setText(row.subtitle);
        ((TextView)rowView.findViewById(AppResources.Ids.wallet_row_amount)).setText(String.format(getString(AppResources.StringIds.additional_price_format), RegionUtils.getRegionPrice(row.amount)) );
        ((CompoundButton)rowView.findViewById(AppResources.Ids.wallet_row_checkbox)).setChecked(row.selected);

        // A non-empty infoText turns the subtitle into a link-coloured tap target that opens
        // infoText as the dialog's content URL.
        if(!TextUtils.isEmpty(row.infoText)){
            rowInfoData.setTextColor(getResources().getColor(AppResources.ColorIds.info_link_color));
            final String infoText = row.infoText;
            rowInfoData.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0){
                    MessageDialog dialog = new MessageDialog(getActivity()){
                        @Override
                        protected String getContentUrl(){
                            return infoText;
                        }
                    };
                    dialog.setCancelable(true);
                    dialog.show();
                }
            });
        }
    }

	/**
	 * Fills the quantity, name, unit price and total into whichever of those views the row layout
	 * has. A null row is ignored.
	 */
	private void fillOrderItemRow(MDBaseHolidayOrderItem orderItem, LinearLayout row, int quantity, String productName, String key, String unitPrice, String totalPrice, String beforeDiscount, String afterDiscount) {
        if(row == null) return;

		TextView textView = (TextView)row.findViewById(AppResources.Ids.item_quantity_text);
		if(textView != null) {
			textView.setText(String.valueOf(quantity));
		}
		
		textView = (TextView)row.findViewById(AppResources.Ids.item_name_text);
		if(textView != null) {
			textView.setText(productName);

            // Easel product names get a 10 dip name in the DE, AT, FR, IT, ES and BE regions.
            // Other regions keep the layout size.
            if (SizeDescriptions.isEaselType(productName)){
                if(RegionUtils.isDE() || RegionUtils.isAT()){
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if(RegionUtils.isFR()){
				    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (RegionUtils.isIT()){
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (RegionUtils.isES()){
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (RegionUtils.isBE()){
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            }
		}
		
		textView = (TextView)row.findViewById(AppResources.Ids.item_unit_price_text);
		if(textView != null) {
			textView.setText(unitPrice);
            // The strike-through flag is OR-ed in for discounted items and not cleared here.
            if(orderItem.isIs_discount())
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // A unit price equal to the free label, ignoring case, turns both the unit and total
            // texts to the free colour.
            if(unitPrice.compareToIgnoreCase(getActivity().getResources().getString(AppResources.StringIds.free_label)) == 0)
                textView.setTextColor(getResources().getColor(AppResources.ColorIds.free_price_color));
		}
		
		textView = (TextView)row.findViewById(AppResources.Ids.item_total_price_text);
		if(textView != null) {
			textView.setText(totalPrice);
			// The total colour is reset to the normal item colour before the free check, so a
			// reused row does not keep the free colour.
			textView.setTextColor(getResources().getColor(AppResources.ColorIds.item_total_color));
			if(unitPrice.compareToIgnoreCase(getActivity().getResources().getString(AppResources.StringIds.free_label)) == 0)
                textView.setTextColor(getResources().getColor(AppResources.ColorIds.free_price_color));
		}

        row.setVisibility(View.VISIBLE);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The checkout menu item exists only when the cart has items. It starts enabled or
        // disabled to match the continue button.
        if(hasItems()) {
            checkoutMenuItem = MenuHelper.CommonMenuCreation(menu, AppResources.StringIds.checkout_menu_title, -1);
            if (continueButton != null && checkoutMenuItem != null)
                if (continueButton.isEnabled())
                    checkoutMenuItem.setEnabled(true);
                else
                    checkoutMenuItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets the host handle the home button.
        if (item.getItemId() == android.R.id.home) return false; // Let the default action handle it

        if(item.getItemId() == AppResources.Ids.menu_checkout) {
            checkout();
            return true;
        }

        return false;
    }

    /**
     * Ends the loading state in both cases. On success, it re-sorts the shipping methods, redraws
     * the summary and clears retryPending. On failure, it disables checkout. A non-empty message
     * is shown as a toast either way.
     */
    @Override
    protected void onCheckoutResult(boolean success, String errorMessage) {
        setLoadingState(false);

        if (success) {
            if (continueButton != null)
                continueButton.setEnabled(true);
            if (checkoutMenuItem != null)
                checkoutMenuItem.setEnabled(true);

            List<MDHolidayCardOrderInfo.ShippingMethodEntity> shippingMethodEntities = orderInfo.getShippingMethodEntities();
            expeditedShippingEntity = null;
            overnightShippingEntity = null;
            for (int i = 0; shippingMethodEntities != null && i < shippingMethodEntities.size(); i++) {
                // In the UK and IE regions, every shipping method's caption is replaced by the
                // same local caption before the methods are sorted by level.
                if (RegionUtils.isUK() || RegionUtils.isIE())
                    shippingMethodEntities.get(i).setCaption(getActivity().getResources().getString(AppResources.StringIds.uk_shipping_caption));
                // If the list has more than one method for a level, the last one wins. Levels
                // outside 1 to 3 are ignored.
                if (shippingMethodEntities.get(i).getShipping_service_level() == 1) {
                    standardShippingEntity = shippingMethodEntities.get(i);
                } else if (shippingMethodEntities.get(i).getShipping_service_level() == 2) {
                    expeditedShippingEntity = shippingMethodEntities.get(i);
                } else if (shippingMethodEntities.get(i).getShipping_service_level() == 3) {
                    overnightShippingEntity = shippingMethodEntities.get(i);
                }
            }

            // Must follow the entity sorting, because updateSummary and updateShippingOptions read
            // those fields.
            updateSummary();

            if (retryPending) retryPending = false;

            if (errorMessage != null && !errorMessage.isEmpty())
                ToastMessage.makeText(getActivity(), errorMessage, 1).show();
        } else {
            if (errorMessage != null && !errorMessage.isEmpty())
                ToastMessage.makeText(getActivity(), errorMessage, 1).show();

            // After a failed quote, the loading indicators are gone but checkout stays disabled
            // until a later quote succeeds.
            if (continueButton != null)
                continueButton.setEnabled(false);
            if (checkoutMenuItem != null)
                checkoutMenuItem.setEnabled(false);
        }
    }

    /**
     * Shows the expedited and overnight rows only for known methods, sets the dividers between
     * them, then writes the caption and estimate for the chosen level.
     */
    protected void updateShippingOptions() {
		List<MDHolidayCardOrderInfo.ShippingMethodEntity> shippingEntity = orderInfo.getShippingMethodEntities();
		// If there is no shipping method found, hide all shipping options
		if(shippingEntity == null) {
            // With no method list at all, every option row and divider is hidden and the caption
            // is left unchanged.
            expeditedShippingRow.setVisibility(View.GONE);
            expeditedDivider.setVisibility(View.GONE);
            overnightShippingRow.setVisibility(View.GONE);
            shippingDivider.setVisibility(View.GONE);
            overnightDivider.setVisibility(View.GONE);
			return;
		}

		if (expeditedShippingEntity == null) {
            expeditedShippingRow.setVisibility(View.GONE);
            expeditedDivider.setVisibility(View.GONE);
		} else {
            expeditedShippingRow.setVisibility(View.VISIBLE);
            expeditedDivider.setVisibility(View.VISIBLE);
            setViewText(AppResources.Ids.expedited_caption_text, getResources().getString(AppResources.StringIds.shipping_option_prefix) + " " + expeditedShippingEntity.getCaption());
            setViewVisibility(AppResources.Ids.expedited_caption_text, true);
		}

        if (overnightShippingEntity == null) {
            overnightShippingRow.setVisibility(View.GONE);
            // shippingDivider follows the expedited row when there is no overnight method. For
            // example, with only expedited known, the expedited row, its divider and
            // shippingDivider show, while the overnight row and divider are hidden.
            if (expeditedShippingEntity == null) {
                shippingDivider.setVisibility(View.GONE);
            } else {
                shippingDivider.setVisibility(View.VISIBLE);
            }
            overnightDivider.setVisibility(View.GONE);
        } else {
            overnightShippingRow.setVisibility(View.VISIBLE);
            shippingDivider.setVisibility(View.VISIBLE);
            overnightDivider.setVisibility(View.VISIBLE);
            setViewText(AppResources.Ids.overnight_caption_text, getResources().getString(AppResources.StringIds.shipping_option_prefix) + " " + overnightShippingEntity.getCaption());
            setViewVisibility(AppResources.Ids.overnight_caption_text, true);
        }

        // 2: expedited, 3: overnight, anything else: standard
        if(shippingLevel == 2){
            // Writes the level to the cart again. Any value other than 2 or 3 is stored as
            // standard.
            MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kExpeditedShipping);
            if(expeditedShippingEntity != null){
                shippingMethodText.setText(appendColon(expeditedShippingEntity.getCaption()));
                if(shippingEntity != null){
                    setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(expeditedShippingEntity.getCaption_est_business_days()));
                    setViewVisibility(AppResources.Ids.shipping_estimate_text, true);
                }

            }
        } else if(shippingLevel == 3) {
            MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kOvernightShipping);
            if(overnightShippingEntity != null){
                shippingMethodText.setText(appendColon(overnightShippingEntity.getCaption()));
                if(shippingEntity != null){
                    setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(overnightShippingEntity.getCaption_est_business_days()));
                    setViewVisibility(AppResources.Ids.shipping_estimate_text, true);
                }
            }

        } else{
            MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
            if(standardShippingEntity != null){
                shippingMethodText.setText(appendColon(standardShippingEntity.getCaption()));
                if(shippingEntity != null){
                    setViewText(AppResources.Ids.shipping_estimate_text, formatBusinessDays(standardShippingEntity.getCaption_est_business_days()));
                    setViewVisibility(AppResources.Ids.shipping_estimate_text, true);
                }
            }

        }
	}

    /**
     * Adds a trailing colon once: "Express" becomes "Express:", while "Express:" and null or empty
     * captions are returned unchanged.
     */
    private String appendColon(String caption) {
        if(!TextUtils.isEmpty(caption)  && !caption.endsWith(":")) {
            return TextUtils.concat(caption, ":").toString();
        }
        return caption;
    }

    // The estimate text is shown as it is
    private String formatBusinessDays(String businessDaysText) {
        return businessDaysText;
    }
}
