/*
 * Runs the pillow upsell screen: a two-page ViewPager where page 0 holds an editable PillowView
 * built from the pillow template and page 1 shows either the chosen color or a fixed image, plus
 * color swatches, a quantity picker and a next button that validates and adds to the cart. All
 * state is shared through itemKey, which keys the working PillowItem in PillowItemManager, the
 * template in PriceManager and the pager adapter, so setItemKey has to run before onCreate. The
 * inherited sizeTemplate holds the chosen product config and is rewritten by swatch clicks, by the
 * next button and by background refreshes. The inherited selectedCartItem is linked by
 * syncCartItem, written by saveSelection and stripped by finalizeSelection, with the committed
 * flag gating whether controls are re-enabled. The pendingRefresh and keepSelection flags carry
 * requests across pause/resume and hide/show so that the work happens when the page returns.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.page;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.views.SizeAndCountPickerDialog;

import com.alnoro.wrenda.commonlibrary.tools.DurationScroller;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;

/**
 * Upsell page for a pillow product: a two-page ViewPager, color swatches and a quantity selector.
 */
public class PillowFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.PillowActionListener {

    /**
     * Also serves as the prefix of the preference key under which layoutSizeTemplate stores the
     * photo view height.
     */
    private static final String TAG = "PillowFragment";

    /**
     * Product configs of the current offer, one swatch per entry; entry 0 is the default config
     * whenever no color picks another.
     */
    private List<UpsellProductFactory.ProductConfig> options;
    /**
     * Shared lookup key for the working PillowItem, the PriceManager pillow template and the pager
     * adapter.
     */
    private String itemKey;

    private RadioGroup radioGroup;
    private RadioButton firstRadio;
    private RadioButton secondRadio;
    private LinearLayout countLayout;
    private LinearLayout alternateLayout;
    private TextView countText;
    private TextView priceText;
    private LinearLayout colorRowOne;
    private LinearLayout colorRowTwo;
    /**
     * Parallel to options: colorSwatches[i] shows options.get(i) and carries it as its tag, so the
     * same index finds a config and its swatch.
     */
    private ImageView[] colorSwatches = null;
    private Button nextButton;

    /**
     * Set true by saveSelection and false by finalizeSelection; while true, updateEnabledState
     * leaves the controls as they are.
     */
    private boolean committed = false;
    /**
     * Raised by onRefreshRequested and consumed on the next onResume or onHiddenChanged(false),
     * which call finalizeSelection and then lower it.
     */
    private boolean pendingRefresh = false;
    /**
     * Cleared just before leaving for the photo picker or text editor, so the next resume or hide
     * skips resetting the radio buttons once and then restores the flag.
     */
    private boolean keepSelection = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Links the cart item from the stored pillow item before any view exists; syncCartItem
        // touches no views, so it can run before onCreateView.
        syncCartItem();
    }

    @Override
    public void onDestroy() {
        // Unregisters this fragment as the manager callback that saveSelection registers, so the
        // manager no longer reaches this fragment once it is destroyed.
        MyDealsUpsellManager.getInstance().setCallback(null);
        super.onDestroy();
        // The working item for this key is dropped from the store when the fragment is destroyed.
        PillowItemManager.getInstance().clearItem(itemKey);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Only the adapter reference is dropped here; setupViewPager creates a fresh adapter
        // whenever the view is rebuilt.
        pagerAdapter = null;
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In this class viewPager is assigned only in onCreateView after the product check, so
        // when no view was built nothing below runs.
        if (viewPager == null) {
            return;
        }
        updateEnabledState();

        // A refresh requested while away is applied now: finalizeSelection removes the saved photo
        // for the current SKU and marks the selection uncommitted.
        if (pendingRefresh) {
            finalizeSelection();
            pendingRefresh = false;
        }

        // Each page's pillowContainer holds at most one child at index 0; only a PillowView there
        // is refreshed from the working item, and color or text pages are left alone.
        for (int i = 0; i < viewPager.getChildCount(); ++i) {
            RelativeLayout parentLayout = (RelativeLayout)((ViewGroup)viewPager.getChildAt(i))
                    .findViewById(AppResources.Ids.pillowContainer);
            if (parentLayout.getChildCount() > 0) {
                View v = parentLayout.getChildAt(0);
                if (v != null && v instanceof PillowView) {
                    PillowView pillowView = (PillowView) v;
                    pillowView.refresh(itemKey);
                }
            }
        }
        // Puts the radio buttons back on the pager's current page, except right after an editor
        // was opened, when the reset is skipped once and the flag is rearmed.
        if (keepSelection){
            switch (viewPager.getCurrentItem()) {
                case 0:
                    firstRadio.setChecked(true);
                    break;
                case 1:
                    secondRadio.setChecked(true);
                    break;
            }
        }else{
            keepSelection = true;
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        try {

            // On being shown, the working item is recreated if hiding cleared it, the PillowViews
            // are resized, color pages are redrawn, and the cart link and the count are restored.
            if (!isHidden) {
                PillowItemManager.getInstance().getOrCreateItem(itemKey);
                for (int i = 0; i < viewPager.getChildCount(); ++i) {
                    ViewGroup vg = (ViewGroup) (viewPager.getChildAt(i));
                    RelativeLayout parentLayout = (RelativeLayout) vg.findViewById(AppResources.Ids.pillowContainer);
                    if (parentLayout.getChildCount() > 0) {
                        View v = parentLayout.getChildAt(0);
                        if (v != null && v instanceof PillowView) {
                            PillowView pillowView = (PillowView) v;
                            // A template built from a fixed size description and the offer type
                            // feeds buildPillowLayoutParams, which also resets the container's
                            // layout params and stores the base size used for the resize.
                            UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null,
                                    SizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1, 1, 105), MyDealsUpsellManager.getInstance().getCurrentOffer().getType());
                            FrameLayout.LayoutParams params = buildPillowLayoutParams(vg.getWidth(), vg.getHeight(), template, parentLayout);
                            pillowView.resize(params.width, params.height, itemKey);
                        }

                        // A TextView at index 0 is the no-color placeholder, and an empty
                        // container is a page already filled with color; both are redrawn from the
                        // item's current color.
                        if (v != null && v instanceof TextView) {
                            updateLayoutBackground(parentLayout);
                        }
                    } else {
                        updateLayoutBackground(parentLayout);
                    }

                }

                syncCartItem();
                updateEnabledState();
                if (pendingRefresh) {
                    finalizeSelection();
                    pendingRefresh = false;
                }

                // updateLayoutBackground clears sizeTemplate when no color is set, so the first
                // config is restored here before the count is read by its SKU.
                if (options != null && options.size() > 0 && sizeTemplate == null) {
                    sizeTemplate = options.get(0);
                }
                PillowItem item = PillowItemManager.getInstance().getItem(itemKey);
                // Shows 1 when the stored count for the SKU is 0; any exception in this method,
                // such as a missing config, is printed and otherwise ignored.
                countText.setText(String.valueOf((item.getCount(sizeTemplate.getSku())) != 0
                        ? item.getCount(sizeTemplate.getSku()) : 1));

            } else {
                // On hide, the radio goes back to the first page unless an editor was just opened,
                // and the working item is dropped; the show branch recreates it with
                // getOrCreateItem.
                if (keepSelection) {
                    firstRadio.setChecked(true);
                }else {
                    keepSelection = true;
                }
                PillowItemManager.getInstance().clearItem(itemKey);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returning no view leaves viewPager unset, which is what makes onResume return early.
        if (!isProductAllowed()) {
            return null;
        }
        rootView = inflater.inflate(AppResources.LayoutIds.fragmentPillow, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentOffer();
        // The first config of the offer becomes the default selection before the swatches may
        // override it with the item's saved color.
        options = MyDealsUpsellManager.getInstance().getCurrentOffer().getProductConfigs();
        MyDealsUpsellManager.getInstance().getSplitOrderId();
        if(options != null && options.size() > 0){
            sizeTemplate = options.get(0);
        }


        radioGroup = (RadioGroup) rootView.findViewById(AppResources.Ids.pageRadioGroup);
        firstRadio = (RadioButton)rootView.findViewById(AppResources.Ids.firstPageRadio);
        secondRadio = (RadioButton)rootView.findViewById(AppResources.Ids.secondPageRadio);
        countLayout = (LinearLayout)rootView.findViewById(AppResources.Ids.countLayout);
        alternateLayout = (LinearLayout)rootView.findViewById(AppResources.Ids.alternateLayout);
        colorRowOne = (LinearLayout)rootView.findViewById(AppResources.Ids.colorRowOne);
        colorRowTwo  = (LinearLayout)rootView.findViewById(AppResources.Ids.colorRowTwo);
        viewPager = (ViewPager) rootView.findViewById(AppResources.Ids.viewPager);
        countText = (TextView)rootView.findViewById(AppResources.Ids.countText);
        priceText = (TextView)rootView.findViewById(AppResources.Ids.priceText);
        nextButton = (Button)rootView.findViewById(AppResources.Ids.nextButton);


        // Views must be looked up first, because these setups attach listeners to them;
        // setupColorSwatches also reads the working item and options.
        setupViewPager();
        setupRadioGroup();
        setupColorSwatches();

        // When entered from My Deals with a pillow already in the cart, the first pillow cart item
        // becomes the current one, and the count shown comes from its first pillow key; countText
        // is then set again below from the working item.
        if(fromMyDeals && MDCart.getInstance().getItemsForType(ProductType.PILLOW) != null && MDCart.getInstance().getItemsForType(ProductType.PILLOW).size() > 0) {
            MyDealsUpsellManager.getInstance().setCurrentCartItem(MDCart.getInstance().getItemsForType(ProductType.PILLOW).get(0));
            if (selectedCartItem == null) {
                selectedCartItem = MDCart.getInstance().getItemsForType(ProductType.PILLOW).get(0);
            }
            String emtryPillowKey = selectedCartItem.getKeysForType(ProductType.PILLOW).get(0);
            countText.setText(selectedCartItem.getUpsellCount(emtryPillowKey) + "");
        }
        // Creates the working item when the store has none under itemKey, so the count lookup
        // below has an item to read.
        PillowItem item = PillowItemManager.getInstance().getOrCreateItem(itemKey);
        // The count shown is the stored count under the selected config's SKU (the offer's default
        // text key when no config is selected), shown as 1 when that count is 0.
        String countKey = sizeTemplate != null ? sizeTemplate.getSku() : offer.getDefaultText();
        // For example, a stored count of 0 shows "1", and a stored count of 3 shows "3".
        countText.setText(String.valueOf((item.getCount(countKey)) == 0 ? 1 : item.getCount(countKey)));

        // The picker opens with the number parsed from countText; its result updates the text and,
        // when a config is chosen, the item's count under that config's SKU. With no config chosen
        // only the text changes, and saveSelection later refuses to save.
        countLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SizeAndCountPickerDialog sizeAndCountPickerDialog = new SizeAndCountPickerDialog();
                sizeAndCountPickerDialog.setResultListener(new SizeAndCountPickerDialog.ResultListener() {

                    @Override
                    public void onResult(int count, String size) {
                        countText.setText(count + "");
                        if(sizeTemplate != null){
                            // For example, picking 4 while the selected config has SKU s stores
                            // count 4 under s, and saveSelection later reads the same 4 back from
                            // countText.
                            PillowItemManager.getInstance().getItem(itemKey).setCount(sizeTemplate.getSku(),count);
                        }
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putInt("count", Integer.parseInt(countText.getText().toString()));
                bundle.putString("type","count");
                sizeAndCountPickerDialog.setArguments(bundle);
                sizeAndCountPickerDialog.setTitle(getString(AppResources.StringIds.quantityTitle));
                sizeAndCountPickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the US the item always takes the first config's color and that config is
                // selected before the check, so the alert below appears only when that color
                // string is empty; in the US the check is skipped.
                PillowItem item = PillowItemManager.getInstance().getItem(itemKey);
                if(!RegionChecks.isUS()) {
                    item.setColor(options.get(0).getColor());
                    sizeTemplate = options.get(0);
                }
                if(!RegionChecks.isUS() && item.getColor().isEmpty()) {
                    // Switches to the second page, where the color would be shown, before the
                    // alert asks for one.
                    secondRadio.setChecked(true);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final AlertDialog dialog = builder.setTitle(AppResources.StringIds.colorMissingTitle)
                            .setMessage(AppResources.StringIds.colorMissingMessage)
                            .setPositiveButton(AppResources.StringIds.okButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    builder.create().dismiss();
                                }
                            }).create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Button text is recolored in onShow because AlertDialog.getButton
                            // returns null until the dialog has been shown.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorIds.colorDialogButton));
                        }
                    });
                    dialog.show();
                }else if(validateSelection()){
                    MDUpsellTemplateActivity ownerActivity = (MDUpsellTemplateActivity) getActivity();
                    ownerActivity.addToCart();
                }
             }
        });

        return rootView;
    }

    @Override
    public Bitmap getViewBitmap(View view) {
        // The bitmap comes from the adapter's current page view and not from the view passed in.
        return super.getViewBitmap(((MDBaseUpsellFragment.UpsellPagerAdapter)pagerAdapter).getCurrentView());
    }

    protected void setupViewPager() {
        pagerAdapter = new MDBaseUpsellFragment.UpsellPagerAdapter(this, itemKey);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(AppResources.DrawableIds.pagerBackground);
        // The true argument makes the pager draw pages in reverse order; the transformer stacks
        // pages in place and cross-fades them.
        viewPager.setPageTransformer(true,new PillowFragment.PageTransformer());

        // The pager is moved to page 0 after a 10 ms delay, with a null check because
        // releaseResources or teardown may have run by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewPager != null){
                    viewPager.setCurrentItem(0);
                }
            }
        },10);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                switch (position) {
                    case 0:
                        firstRadio.setChecked(true);
                        break;
                    case 1:
                        secondRadio.setChecked(true);
                        break;
                }
                // Clears the selection on the PillowView whose tag matches the newly selected
                // page.
                deselectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });

        setScrollerDuration(viewPager,500);

    }

    /**
     * Pillow views carry the layout mode as their tag, and only mode 0 creates one, so selecting
     * page 0 deselects that view while selecting page 1 finds no match and changes nothing. The
     * loop stops at the first match.
     */
    public void deselectPage(int currentPage){
        for(int i = 0; i < viewPager.getChildCount(); ++i) {
            RelativeLayout parentLayout = (RelativeLayout)((ViewGroup)viewPager.getChildAt(i))
                    .findViewById(AppResources.Ids.pillowContainer);
            if (parentLayout.getChildCount() > 0) {
                View v = parentLayout.getChildAt(0);
                if (v != null && v instanceof PillowView) {
                    PillowView pillowView = (PillowView) v;
                    if(pillowView.getTag() != null){
                        if(Integer.parseInt(pillowView.getTag().toString()) == currentPage){
                            pillowView.setSelected(false,null);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void setupRadioGroup(){
        // In the US the radios are hidden, but the listener stays active because the page-change
        // listener still checks them on swipes.
        if(RegionChecks.isUS()){
            radioGroup.setVisibility(View.GONE);
        }
        firstRadio.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The first page always shows the count controls; the second page swaps them for
                // the alternate layout only in the US, and elsewhere the count controls stay
                // visible.
                if(checkedId == AppResources.Ids.firstPageRadio) {
                    countLayout.setVisibility(View.VISIBLE);
                    alternateLayout.setVisibility(View.INVISIBLE);
                    viewPager.setCurrentItem(0);
                }else if(checkedId == AppResources.Ids.secondPageRadio){
                    if(RegionChecks.isUS()) {
                        countLayout.setVisibility(View.INVISIBLE);
                        alternateLayout.setVisibility(View.VISIBLE);
                    }
                    viewPager.setCurrentItem(1);
                }
            }
        });
    }

    /**
     * Builds one swatch per config in options, each wrapped in a padded RelativeLayout; the
     * selection highlight is the wrapper's background, which is why later code reaches the
     * highlight through getParent.
     */
    private void setupColorSwatches() {
        if(options != null) {
            colorSwatches = new ImageView[options.size()];
        }

        colorRowOne.removeAllViews();
        colorRowTwo.removeAllViews();
        PillowItem item = PillowItemManager.getInstance().getItem(itemKey);

        for(int i = 0;i < options.size(); ++i) {
            colorSwatches[i] = new ImageView(getContext());

            Drawable drawable = null;
            // Color.parseColor throws IllegalArgumentException for a string it can't read; pure
            // white gets a dedicated drawable instead of a flat white fill.
            if(Color.WHITE == Color.parseColor(options.get(i).getColor())) {
                drawable = ContextCompat.getDrawable(getActivity(), AppResources.DrawableIds.whiteSwatch);
            }
            else {
                drawable = new ColorDrawable(Color.parseColor(options.get(i).getColor()));
            }

            colorSwatches[i].setImageDrawable(drawable);
            // set the config as the tag for later
            colorSwatches[i].setTag(options.get(i));

            colorSwatches[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                       PillowItem item = PillowItemManager.getInstance().getItem(itemKey);
                        UpsellProductFactory.ProductConfig tag = (UpsellProductFactory.ProductConfig) v.getTag();
                        // Clicking the color that is already chosen does nothing; otherwise the
                        // new wrapper is highlighted, the wrapper of the old color is cleared, and
                        // the current page's container is emptied and filled with the new color.
                        if(!tag.getColor().equals(item.getColor())){
                            ((View)v.getParent()).setBackgroundResource(AppResources.DrawableIds.selectedSwatchBackground);
                            for (int i = 0; i < options.size(); i++) {
                                if (options.get(i).getColor().equals(item.getColor())) {
                                    ((View)colorSwatches[i].getParent()).setBackground(null);
                                    break;
                                }
                            }
                            RelativeLayout parentLayout = (RelativeLayout)((MDBaseUpsellFragment.UpsellPagerAdapter)pagerAdapter).getPrimaryView()
                                    .findViewById(AppResources.Ids.pillowContainer);
                            parentLayout.removeAllViews();
                            parentLayout.setBackgroundColor(Color.parseColor(tag.getColor()));

                            // The item's color and the selected config change together, so the
                            // count picker and saveSelection then use the new config's SKU.
                            item.setColor(tag.getColor());
                            sizeTemplate = tag;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            RelativeLayout relativeLayout = new RelativeLayout(getActivity());
            relativeLayout.setPadding(getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchPadding),
                    getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchPadding),
                    getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchPadding),
                    getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchPadding));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchSize),getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchSize));
            layoutParams.setMargins(getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchMargin),
                    getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchMargin),
                    getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchMargin),
                    getResources().getDimensionPixelOffset(AppResources.DimenIds.swatchMargin));

            // mark the swatch of the item's current color as selected
            if (item != null && options != null && options.get(i) != null
                    && item.getColor() != null && !item.getColor().isEmpty() &&
                    TextUtils.equals(item.getColor(), options.get(i).getColor())) {
                // The config whose color matches the item's saved color also becomes the selected
                // config, so reopening the screen restores both the color and its SKU.
                sizeTemplate = options.get(i);
                relativeLayout.setBackgroundResource(AppResources.DrawableIds.selectedSwatchBackground);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayout.addView(colorSwatches[i],  params);

            // The first eight swatches go into row one and the rest into row two; with 10 configs,
            // indices 0–7 are in row one and 8–9 in row two.
            if (i < 8){
                colorRowOne.addView(relativeLayout,layoutParams);
            }else{
                colorRowTwo.addView(relativeLayout,layoutParams);
            }

        }
    }

    /**
     * Redraws a color page from the working item. With no color, a centered placeholder text
     * replaces its children, all swatch highlights are cleared, and sizeTemplate is set to null,
     * which happens only when options is not empty. With a color, the container is filled with it,
     * and the matching swatch is highlighted and its config selected; if no config matches, all
     * highlights are cleared and sizeTemplate is left unchanged.
     */
    private void updateLayoutBackground(RelativeLayout baseLayout) {
        PillowItem item = PillowItemManager.getInstance().getItem(itemKey);
        if (item.getColor().isEmpty()) {
            TextView defaultText = new TextView(getActivity());
            defaultText.setText(AppResources.StringIds.noColorSelected);
            defaultText.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            baseLayout.removeAllViews();
            baseLayout.addView(defaultText, textParams);
            baseLayout.setBackground(null);
            for (int i = 0; i < options.size(); i++) {
                sizeTemplate = null;
                ((View)(colorSwatches[i].getParent())).setBackground(null);
            }
        } else {
            baseLayout.removeAllViews();
            baseLayout.setBackground(new ColorDrawable(Color.parseColor(item.getColor())));
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).getColor().equals(item.getColor())) {
                    sizeTemplate = options.get(i);
                    ((View)(colorSwatches[i].getParent())).setBackgroundResource(AppResources.DrawableIds.selectedSwatchBackground);
                } else {
                    ((View)(colorSwatches[i].getParent())).setBackground(null);
                }
            }
        }
    }

    /** Checks and updates the state of UI elements according to active cart item*/
    private void updateEnabledState() {
        // Controls are enabled only when a cart item is linked; for example, before syncCartItem
        // finds one, the count, price and next button stay disabled.
        boolean hasActiveOrder = selectedCartItem != null;
        if (!committed) {
            countText.setEnabled(hasActiveOrder);
            priceText.setEnabled(hasActiveOrder);
            countLayout.setEnabled(hasActiveOrder);
            nextButton.setEnabled(hasActiveOrder);
        }
    }

    /**
     * Links the cart item at index 0 of the working item as the manager's current cart item,
     * preferring the manager's stored instance and falling back to the item's own. When there is
     * no item or no cart item, the current cart item is cleared and selectedCartItem becomes null.
     */
    private void syncCartItem() {
        PillowItem item = PillowItemManager.getInstance().getItem(itemKey);

        if (item == null) {
            MyDealsUpsellManager.getInstance().clearCurrentCartItem();
            selectedCartItem = null;
            return;
        }

        MDCart.MDCartItem orderedItem = item.getCartItem(0);

        if (orderedItem == null) {
            MyDealsUpsellManager.getInstance().clearCurrentCartItem();
            selectedCartItem = null;
        }
        else {
            MyDealsUpsellManager.getInstance().setCurrentCartItem(orderedItem);
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            if (selectedCartItem == null)
                selectedCartItem = orderedItem;

            // A found cart item is also added to the cart itself.
            MDCart.getInstance().addItem(orderedItem);
        }

        // always called.
        MDCart.getInstance().addPendingItem(selectedCartItem);
    }

    private String getPlaceholderUri() {
        return "drawable://" + AppResources.DrawableIds.pillowPlaceholder;
    }

    public void setItemKey(String itemKey) {
        // Must be set before onCreate, which already reads the working item by this key.
        this.itemKey = itemKey;
    }

    /**
     * Uses reflection to swap ViewPager's private mScroller for a DurationScroller with an
     * accelerating interpolator, then sets the scroll duration (500 ms from setupViewPager). If
     * the field can't be found or written, the stack trace is printed and the default scroller
     * stays.
     */
    private void setScrollerDuration(ViewPager viewPager, int duration) {
        try {
            Field scroller;
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Interpolator interpolator = new AccelerateInterpolator();

            DurationScroller mScroller = new DurationScroller(viewPager.getContext(),interpolator);
            scroller.set(viewPager, mScroller);
            mScroller.setDuration(duration);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when photo slot 0 is empty. Continue saves the selection and adds to the cart anyway;
     * edit clears keepSelection and opens the text editor on the pager's current page.
     */
    private void showDiscardDialog() {
        try {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(AppResources.StringIds.emptySlotMessage)
                    .setPositiveButton(AppResources.StringIds.emptySlotContinue,(dialogInterface, which) -> {
                        dialogInterface.dismiss();
                        saveSelection();
                        ((MDUpsellTemplateActivity)getActivity()).addToCart();
                    })
                    .setNegativeButton(AppResources.StringIds.emptySlotEdit, (dialogInterface, which) -> {
                        keepSelection = false;
                        ((MDUpsellTemplateActivity)getActivity()).showTextEdit(itemKey ,viewPager.getCurrentItem());
                        dialogInterface.dismiss();
                    }).show();
            // Buttons are recolored after show() because getButton returns null until the dialog
            // is shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorIds.emptySlotDialogButton));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.ColorIds.emptySlotDialogButton));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Commits the screen's choice into the cart. With a count of 0 or less, or with no config
     * selected, nothing is written: only the change hook runs and the fragment is registered as
     * the manager's callback. Otherwise the default caption is filled in, the count is written to
     * both the cart item and the working item under the config's SKU, and the item is marked
     * committed.
     */
    public void saveSelection() {
        final MDCart.MDCartItem orderedItem = selectedCartItem;
        final UpsellProductFactory.ProductConfig config = sizeTemplate;
        // countText holds only numbers set by this class, such as "1" or the picker's result, so
        // the parse yields the count to commit.
        int count = Integer.parseInt(countText.getText().toString());
        if (count <= 0 || config == null)
        {
            onSelectionChanged();
            MyDealsUpsellManager.getInstance().setCallback(this);
            return;
        }

        final PillowItem item = PillowItemManager.getInstance().getItem(itemKey);
        if (item == null)
            return;

        // populate the default caption if there isn't one provided
        PillowCaption caption = item.getCaption();
        // Only an empty caption that is not fixed receives the template's default caption, and
        // only when PriceManager has a template for this key.
        if (caption != null && !caption.isFixed() && TextUtils.isEmpty(caption.getText())) {
            PillowTemplate template = PriceManager.getInstance().getTemplate(itemKey);
            if (template != null) {
                try {
                    caption.setText(template.getConfig().defaultCaption);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // update the cart item with selected item and amount
        orderedItem.setCountAndMeta(config.getSku(), count, item.getSizeInfo().getImageMeta());

        // set user selected pillow's configuration
        item.setCount(config.getSku(), count);
        // The item's color is overwritten from the config, so the item and the highlighted swatch
        // end up with the same color.
        item.setColor(config.getColor());
        MDCart.getInstance().setPillowItem(item);

        committed = true;
        onSelectionSaved();
        onSelectionChanged();
        // The fragment registers as the manager's callback only after the save, and onDestroy and
        // finalizeSelection unregister it.
        MyDealsUpsellManager.getInstance().setCallback(this);
    }
    @Override
    public boolean validateSelection() {
        // An empty slot 0 opens the discard dialog instead of saving, and false keeps the next
        // button from calling addToCart directly.
        if(PillowItemManager.getInstance().getItem(itemKey).isSlotEmpty(0)){
            showDiscardDialog();
            return false;
        }else {
            saveSelection();
            return true;
        }
      }

    /**
     * Undoes a commit: links the cart item first if none is linked, removes the photo stored under
     * the selected config's SKU from it, clears committed, runs both hooks and unregisters the
     * manager callback. Exceptions are printed and ignored.
     */
    public void finalizeSelection() {
        // load the cart item if none is set
        if (selectedCartItem == null) {
            syncCartItem();
        }

        final MDCart.MDCartItem orderedItem = selectedCartItem;

        try {
            final UpsellProductFactory.ProductConfig config = sizeTemplate;
            if (config != null && orderedItem != null ) {
                orderedItem.removeItemPhoto(config.getSku());
            }

            committed = false;
            onSelectionSaved();
            onSelectionChanged();
            MyDealsUpsellManager.getInstance().setCallback(null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void layoutSizeTemplate(final ViewGroup container, final UpsellTemplate template, final int selectionColor,
                                 final int selectionWidth, final int mode) {

        // Either way saveHeight ends up equal to the container's current height; the preference is
        // rewritten only when the stored value is 0 or different. For example, with 800 stored and
        // a container 760 tall, 760 is used and stored.
        int saveHeight = SecurePreferences.instance().getInt(TAG + " - photoViewHeight", 0);
        if (saveHeight == 0 || saveHeight != container.getHeight()) {
            saveHeight = container.getHeight();
            SecurePreferences.instance().putInt(TAG + " - photoViewHeight", saveHeight);
        }

        final int containerWidth = container.getWidth();
        final FrameLayout cropLayout = (FrameLayout) container.findViewById(AppResources.Ids.cropLayout);
        // The progress view is taken by position: it must stay the container's second child.
        final ProgressBar progressView = (ProgressBar)container.getChildAt(1);
        final ImageView imageView = (ImageView) container.findViewById(AppResources.Ids.pageImage);
        final RelativeLayout parentLayout = (RelativeLayout) container.findViewById(AppResources.Ids.pillowContainer);

        // hide the crop view, and show the progress view when the image is under loading
        cropLayout.setVisibility(View.INVISIBLE);
        cropLayout.getLayoutParams().height = saveHeight;
        progressView.setVisibility(View.VISIBLE);

        imageView.setImageBitmap(null);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // remember the uri to match it when loading completes
        final String uri = getPlaceholderUri();
        // The listener applies a bitmap only when it is not null and the image view still carries
        // this URI as its tag.
        imageView.setTag(uri);

        final BannerLoader.BannerListener listener = new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && uri.equals(imageView.getTag().toString())) {
                    cropLayout.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    imageView.setImageBitmap(loadedImage);
                }
            }
        };

        // load the placeholder image
        BannerLoader.getInstance().loadBannerAuto(uri, new ImageSize(template.width, template.height), listener);

        // Computes the pillow area inside the page and, as a side effect, applies the same layout
        // params to parentLayout.
        FrameLayout.LayoutParams params = buildPillowLayoutParams(containerWidth, saveHeight, template, parentLayout);

        // The mode is the page index: 0 builds the editable PillowView, and 1 draws the color page
        // in the US or a fixed image elsewhere.
        switch (mode) {
            case 0: {
                // When PriceManager has no pillow template for this key, page 0 is left as it was.
                PillowTemplate pillowTemplate = PriceManager.getInstance().getTemplate(itemKey);
                if (pillowTemplate != null) {
                    PillowView.Listener pillowListener = new PillowView.Listener()
                    {
                        @Override
                        public void onReady(final PillowView pillowView)
                        {
                            // Each click path clears keepSelection before leaving for the picker,
                            // so the return from the picker doesn't reset the radio buttons; the
                            // selection listener callbacks have no body.
                            pillowView.setOnEditClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    keepSelection = false;
                                    launchTemplatePicker(
                                            getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, container, pillowView, itemKey, "", new PillowView.SelectionListener() {

                                                @Override
                                                public void onPicked(PillowView view) {

                                                }

                                                @Override
                                                public void onCleared(PillowView view) {

                                                }

                                                @Override
                                                public void onDismissed(final PillowView pillowView)
                                                {

                                                }
                                            });
                                }
                            });

                            pillowView.setOnImageClickListener(new ImageTouchView.OnImageClickListener() {
                                @Override
                                public void onImageClick(View v) {
                                    keepSelection = false;
                                    launchTemplatePicker(
                                            getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, container, pillowView, itemKey, "", new PillowView.SelectionListener() {

                                                @Override
                                                public void onPicked(PillowView view) {

                                                }

                                                @Override
                                                public void onCleared(PillowView view) {

                                                }

                                                @Override
                                                public void onDismissed(final PillowView pillowView)
                                                {

                                                }
                                            });
                                }
                            });

                            pillowView.setOnFrameClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    keepSelection = false;
                                    // A frame click on an empty pillow opens the photo picker;
                                    // once it has an image, the same click opens the text editor
                                    // on the current page.
                                    if (!pillowView.hasImage()) {
                                        launchTemplatePicker(
                                                getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, container, pillowView, itemKey, "", new PillowView.SelectionListener() {

                                                    @Override
                                                    public void onPicked(PillowView view) {

                                                    }

                                                    @Override
                                                    public void onCleared(PillowView view) {

                                                    }

                                                    @Override
                                                    public void onDismissed(final PillowView pillowView)
                                                    {

                                                    }
                                                });

                                    } else {
                                        ((MDUpsellTemplateActivity)getActivity()).showTextEdit(itemKey ,viewPager.getCurrentItem());
                                    }
                                }
                            });

                            // Passes the crop layout and the pillow's ImageTouchView to the base
                            // class's touch-delegate setup.
                            setTouchDelegateArea(cropLayout, pillowView.getImageTouchView());
                        }

                        @Override
                        public void onAttached(final PillowView pillowView)
                        {
                            pillowView.setTouchEnabled(true);
                        }

                        @Override
                        public void onDetached(final PillowView pillowView)
                        {
                        }
                    };

                    PillowView pillowView = PillowViewFactory.getInstance().createPillowView(getActivity(), pillowTemplate, params.width,
                            params.height, new PillowView.Options(true, true, true, true), pillowListener);

                    pillowView.setEditable(true);
                    pillowView.setTouchEnabled(true);
                    pillowView.setEnabled(true);
                    // The tag holds the mode, which deselectPage parses to find this view by page
                    // index.
                    pillowView.setTag(mode);

                    // Any earlier child is removed, so the container keeps a single PillowView at
                    // index 0, where onResume and onHiddenChanged look for it.
                    parentLayout.removeAllViews();
                    parentLayout.addView(pillowView);

                }
            }
            break;
            case 1: {
                // remove PillowView
                if(RegionChecks.isUS()) {
                    // Same drawing as updateLayoutBackground, without touching swatches or
                    // sizeTemplate.
                    PillowItem item = PillowItemManager.getInstance().getItem(itemKey);
                    if (item.getColor().isEmpty()) {
                        TextView defaultText = new TextView(getActivity());
                        defaultText.setText(AppResources.StringIds.noColorSelected);
                        defaultText.setGravity(Gravity.CENTER);
                        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        parentLayout.removeAllViews();
                        parentLayout.addView(defaultText, textParams);
                    }else{
                        parentLayout.removeAllViews();
                        parentLayout.setBackground(new ColorDrawable(Color.parseColor(item.getColor())));
                    }
                }else{
                    // Outside the US the second page shows no color, only the fixed second-page
                    // image in the page's image view.
                    parentLayout.removeAllViews();
                    parentLayout.setBackground(null);
                    imageView.setImageResource(AppResources.DrawableIds.secondPageImage);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Maps the template's pillow rect into container pixels: scale is the fit-center factor, and
     * translateX/Y center the scaled template. For example, with a container 1000 wide, a template
     * 400 wide and a scale of 2, translateX is (1000−800)/2 = 100; a rect at left 50 and 300 wide,
     * with no caption, gives leftMargin 50·2+100 = 200 and width 600.
     */
    private FrameLayout.LayoutParams buildPillowLayoutParams(
            int containerWidth,
            int containerHeight,
            UpsellTemplate template,
            RelativeLayout parentLayout
    )
    {
        PillowTemplate pillowTemplate = PriceManager.getInstance().getTemplate(itemKey);

        // When the template enables a caption, the rect grows by a fixed fraction of its own size
        // in each direction; the margins below move back by half that growth, so the rect stays
        // centered.
        float captionWidth = pillowTemplate != null && pillowTemplate.isCaptionEnabled()
                ? template.rects.width() * 0.08571429F : 0.0f;
        float captionHeight = pillowTemplate != null && pillowTemplate.isCaptionEnabled()
                ? template.rects.height() * 0.08571429F : 0.0f;

        RectF rect = new RectF(template.rects);

        float scale = DeviceUtils.getScaleForFitCenter(containerWidth, containerHeight, template.width, template.height);

        int translateX = (int)((containerWidth - (template.width * scale)) / 2);
        int translateY = (int)((containerHeight - (template.height * scale)) / 2);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int)((rect.width() + captionWidth) * scale),
                (int)((rect.height() + captionHeight) * scale)
        );

        params.leftMargin = (int)((rect.left - (captionWidth / 2.0f)) * scale) + translateX;
        params.topMargin = (int)((rect.top - (captionHeight / 2.0f)) * scale) + translateY;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // The container's own layout params are replaced here, so callers get the params and the
        // resized container together.
        parentLayout.setLayoutParams(params);

        // remember the pillow base size
        SecurePreferences.instance().putInt("pillow_base_width", params.width);
        SecurePreferences.instance().putInt("pillow_base_height", params.height);

        return params;
    }

    @Override
    public void onRefreshRequested() {
        // No work is done now; onResume or onHiddenChanged(false) run finalizeSelection the next
        // time the page becomes active.
        pendingRefresh = true;
    }

    @Override
    public void applyUpsellBitmap(final UpsellProductFactory.ProductConfig config, final Bitmap bitmap, final ViewGroup container, final ViewGroup.LayoutParams layoutParams, final ImageTouchView imageTouchView, final boolean isFromClick) {

    }

    @Override
    public void setNextButtonEnabled(boolean enabled) {

    }

    /**
     * Called by saveSelection and finalizeSelection after their state changes; it has no body in
     * this class.
     */
    public void onSelectionChanged() {
    }

    /**
     * Called by saveSelection and finalizeSelection right before onSelectionChanged; it has no
     * body in this class.
     */
    public void onSelectionSaved() {
    }

    /**
     * transformPage calls applyPosition, applyFade and applyVisibility in that order, so later
     * steps win. Translating each page by −width·position cancels the pager's slide and stacks the
     * pages in place. applyFade then sets alpha to 1−|position|; for example, at position 0.25 the
     * page is shifted −0.25·width and drawn at alpha 0.75. Pages at |position| ≥ 0.99 are made
     * invisible.
     */
    public static class PageTransformer implements ViewPager.PageTransformer {
        protected void applyFade(View view, float position) {
            view.setTranslationX(view.getWidth() * -position);
            if (position <= -1.0F || position >= 1.0F) {
                view.setAlpha(0.0F);
            } else if (position == 0.0F) {
                view.setAlpha(1.0F);
            } else {
                view.setAlpha(1.0f - Math.abs(position));
            }
        }

        @Override
        public void transformPage(final View page, final float position) {
            applyPosition(page, position);
            applyFade(page, position);
            applyVisibility(page, position);
        }

        protected void applyVisibility(View page, float position) {
            // Hides a page just before it fully fades, so the outgoing page is gone slightly
            // before position reaches ±1.
            page.setVisibility(position > -0.99F && position < 0.99F ? View.VISIBLE : View.INVISIBLE);
        }

        protected void applyPosition(View page, float position) {
            float width = page.getWidth();
            // Rotation, scale, pivot and vertical offset are reset on every call, so a reused page
            // view keeps no transform from earlier use.
            page.setRotationX(0.0F);
            page.setRotationY(0.0F);
            page.setRotation(0.0F);
            page.setScaleX(1.0F);
            page.setScaleY(1.0F);
            page.setPivotX(0.0F);
            page.setPivotY(0.0F);
            page.setTranslationY(0.0F);
            page.setTranslationX(isFixedPosition() ? 0.0F : -width * position);

            // With isFadeEnabled returning true, each transformed page gets alpha 1 inside (−1, 1)
            // and 0 outside, and is set disabled; applyFade then replaces this alpha.
            if (isFadeEnabled()) {
                page.setAlpha(!(position <= -1.0F) && !(position >= 1.0F) ? 1.0F : 0.0F);
                page.setEnabled(false);
            } else {
                page.setEnabled(true);
                page.setAlpha(1.0F);
            }

        }

        protected boolean isFadeEnabled() {
            return true;
        }

        protected boolean isFixedPosition() {
            return false;
        }
    }

    @Override
    public boolean hasSelectedPhotos() {
        // True only when a key is set, its item exists and photo slot 0 is filled; a null key
        // returns false without a store lookup.
        PillowItem item = itemKey != null ? PillowItemManager.getInstance().getItem(itemKey) : null;
        return item != null && !item.isSlotEmpty(0);
    }
}
