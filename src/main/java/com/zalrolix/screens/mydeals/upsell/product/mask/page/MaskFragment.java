/*
 * Drives a mask-design screen in an upsell flow. The view is built by resolving the template id,
 * picking the first product of the current upsell offer as the size template, loading or creating
 * a MaskItem, and binding the caption bar, palette buttons and count picker. Nearly every method
 * reads or changes the current item held by the MaskCaptionManager singleton, so the order
 * matters: the size template is set before the item is loaded, and the item is loaded before any
 * view reads it. Confirming either opens a blank-slot dialog or goes through submitMask.
 * submitMask clears any captured item, renders the preview into a cart photo, and waits on a
 * LoadingDialog whose result returns control to the host activity. onResume loads the banner, and
 * the pager adapter is set only once that banner attempt finishes.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.page;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaptionManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskPalette;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.alnoro.jallator.workflow.pages.edit.WDCircleColorButton;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.upload.UploadController;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.views.LoadingDialog;
import com.zalrolix.views.SizeAndCountPickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UpsellCallback so addToCart can register the fragment with addSelectedUpsell(this),
 * and LoadingDialogListener so the dialog created in submitMask reports back through
 * onLoadingResult.
 */
public class MaskFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback, LoadingDialog.LoadingDialogListener {

    private LinearLayout countLayout;
    private LinearLayout colorRowFirst;
    private LinearLayout colorRowSecond;
    private LinearLayout colorPanel;
    private LinearLayout bottomLayout;
    private TextView countText;
    private TextView captionText;
    private Button confirmButton;
    protected ImageView bannerImage;
    protected RelativeLayout bannerContainer;
    /**
     * Created anew on each successful submit and dismissed in onLoadingResult.
     */
    private LoadingDialog progressDialog2;
    /**
     * Filled from the arguments only while still null, so a value set by switchTemplate survives
     * the detach/attach rebuild.
     */
    private String templateId;
    /**
     * The first measured container size, reused by layoutSizeTemplate to keep the preview height
     * steady; switchTemplate zeroes both fields when the template changes.
     */
    private int cachedHeight = 0;
    private int cachedWidth = 0;
    /**
     * Kept in palette order; index 0 is the button that turns the item's border off.
     */
    private List<WDCircleColorButton> colorButtons = new ArrayList<>();
    private MaskTemplate maskTemplate;
    private McMaskView maskView;
    /**
     * Read from the template. Types 2 and 6 get no colour buttons, type 5 gets the first palette
     * applied silently, and types 1, 4 and 5 are rendered to a cart photo by addToCart.
     */
    private int maskType = 1;
    private int photoCount = 1;
    /**
     * The item captured by captureItem; clearPendingItem takes its cart entries out before the
     * current item is added again.
     */
    private MaskItem pendingItem;
    /**
     * An anonymous implementation with no overrides, so it relies entirely on whatever defaults
     * the interface provides; it is passed to the photo picker on each slot click.
     */
    private McMaskView.MaskListener maskCallback = new McMaskView.MaskListener() {};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // isProductAllowed is inherited; returning a null view leaves the fragment with no UI, and
        // onResume then exits early.
        if (!isProductAllowed()) {
            return null;
        }

        // rootView is an inherited field that bindViews and updateCaption look up views from.
        rootView = inflater.inflate(R.layout.McMask, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        if (templateId == null && getArguments() != null) {
            templateId = getArguments().getString("templateId");
        }
        ScreenLog.info("Mc_Mask", "onCreateView mTemplateId " + templateId);

        // Must run before loadMaskItem, which reads sizeTemplate's SKU; if there is no offer or
        // its product list is empty, sizeTemplate keeps whatever value it already had.
        UpsellProductFactory.UpsellOffer offer = loadUpsellConfig();

        // Also stores the item as the manager's current item, which updateCaption,
        // buildColorButtons and updateButtonsEnabled all read.
        MaskItem item = loadMaskItem();

        // Every later setup step touches the views found here, so this call must come before them.
        bindViews();

        updateCaption();

        buildColorButtons();

        updateButtonsEnabled();

        // Comes after bindViews because applyCount writes into countText.
        bindCountPicker(item, offer);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNext();
            }
        });

        return rootView;
    }

    @Override
    protected void onBecomeVisible() {
        McMenuTracker.trackMcMenuDesignView("design_mcmask_size");
    }

    /**
     * Assumes the host is MDUpsellTemplateActivity; the cast throws ClassCastException otherwise.
     */
    public void backToViewPager() {
        ((MDUpsellTemplateActivity) getActivity()).resetMaskPosition(false);
        ((MDUpsellTemplateActivity) getActivity()).showViewPager();
    }

    /**
     * Undoes an earlier add of the captured item. Each of its cart items is removed from MDCart
     * and loses its photo for this SKU, and the item is dropped from the manager's list. The
     * method then clears the upsell selection and editing flag. Any exception is printed and
     * swallowed, which can leave the clean-up part done.
     */
    public void clearPendingItem() {
        try {
            // With nothing captured, this returns before the cart refresh and before the editing
            // flag is reset.
            if (pendingItem == null) {
                return;
            }
            List<MDCartItem> cartItems = pendingItem.getCartItems();
            if (cartItems != null && cartItems.size() > 0) {
                for (MDCartItem cartItem : cartItems) {
                    MDCart.getInstance().removeItem(cartItem);
                    cartItem.removeItemPhoto(sizeTemplate.getSku());
                }
                // The current item is still shown by this screen, so only a captured item that is
                // no longer current is released.
                if (pendingItem != MaskCaptionManager.getInstance().getCurrentItem()) {
                    pendingItem.release();
                }

                MaskCaptionManager.getInstance().getItems().remove(pendingItem);

            }
            notifyCartChanged();
            refreshCart();
            // Registers a null callback, in contrast to addToCart, which registers this fragment.
            MyDealsUpsellManager.getInstance().addSelectedUpsell((MyDealsUpsellManager.UpsellCallback) null);
            pendingItem = null;
            MaskCaptionManager.getInstance().setEditing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remembers the item being edited so the next submit replaces its cart entries; the editing
     * flag is true only when such an item exists.
     */
    public void captureItem() {
        pendingItem = MaskCaptionManager.getInstance().getCurrentItem();
        MaskCaptionManager.getInstance().setEditing(pendingItem != null);
    }

    /**
     * Sizes the square preview from the container and reuses the cached height when the width
     * matches. Example: a first call at 1080x1500 caches both values; a later call at 1080x1300
     * still lays out with 1500. A call at a new width uses its own height, but the cache is not
     * overwritten because both values are already non-zero.
     */
    @Override
    public void layoutSizeTemplate(final ViewGroup container, UpsellTemplate template, int containerWidth, int containerHeight, int count) {

        int height = container.getHeight();
        int width = container.getWidth();
        if (cachedHeight > 0 && cachedWidth == width) {
            height = cachedHeight;
        }
        if (cachedHeight == 0 || cachedWidth == 0) {
            cachedHeight = height;
            cachedWidth = width;
        }

        final FrameLayout layoutPlayground = (FrameLayout) container.findViewById(R.id.flPageSize);
        RelativeLayout maskContainer = (RelativeLayout) container.findViewById(R.id.MaskContainer);

        layoutPlayground.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = layoutPlayground.getLayoutParams();
        // Pins the playground frame to the chosen height so the preview area does not change size
        // with the container.
        lp.height = height;

        // layoutMaskView returns the container's own params with a square size; the gravity it
        // sets is then replaced with CENTER.
        FrameLayout.LayoutParams params = layoutMaskView(height, width, maskContainer);
        params.gravity = Gravity.CENTER;
        // The view keeps its own copy of the size it was given.
        maskView.maskWidth = params.width;
        maskView.maskHeight = params.height;

        // A view can have only one parent, and addView throws IllegalStateException if maskView is
        // still attached elsewhere, so it is detached first.
        maskContainer.removeAllViews();
        if (maskView.getParent() != null) {
            ((ViewGroup) maskView.getParent()).removeView(maskView);
        }

        maskContainer.addView(maskView);

        // Redraws with the current item and template only after the view is attached.
        updateMaskView();

        // A slot tap opens single-choice photo picking for that slot id; the back action opens the
        // text editor.
        maskView.setCallBack(new McMaskView.PhotoCallback() {
            @Override
            public void onPhotoClick(String slotId) {
                launchTemplatePicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, container, maskView, templateId, slotId, maskCallback);
            }

            @Override
            public void onBackClick() {
                openTextEdit();
            }
        });

    }

    /**
     * Hides the preview caption first (a JSONException is printed and ignored), then asks the host
     * activity to open text editing for this template at the pager's current page.
     */
    private void openTextEdit() {
        MaskCaption maskCaption = maskView.getMaskCaption();
        if (maskCaption != null) {
            try {
                maskCaption.setShown(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((MDUpsellTemplateActivity) getActivity()).showTextEdit(templateId, viewPager.getCurrentItem());
    }

    /**
     * Returns the current offer, which may be null, and sets sizeTemplate to its first product
     * only when there is one.
     */
    private UpsellProductFactory.UpsellOffer loadUpsellConfig() {
        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        List<UpsellProductFactory.ProductConfig> upsellProducts = null;
        if (offer != null) {
            upsellProducts = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts();
        }
        if (upsellProducts != null && upsellProducts.size() > 0) {
            sizeTemplate = upsellProducts.get(0);
        }
        return offer;
    }

    /**
     * Reuses the stored item for this template, whose first cart item becomes the selected and
     * current cart item; otherwise it builds a new item tagged with the template id and SKU. The
     * template lookup must not return null, because its mask type is read at once. Either way, the
     * result becomes the manager's current item.
     */
    private MaskItem loadMaskItem() {
        MaskItem item = MaskCaptionManager.getInstance().getItem(templateId);
        maskTemplate = MaskTemplateRepository.getMaskTemplate(templateId);

        maskType = maskTemplate.getMaskType();
        if (item == null) {
            item = new MaskItem();
            item.setTemplateId(templateId);
            item.setSku(sizeTemplate.getSku());
        } else {
            selectedCartItem = item.getCartItem(0);
            MyDealsUpsellManager.getInstance().setCurrentCartItem(item.getCartItem(0));
        }
        MaskCaptionManager.getInstance().setCurrentItem(item);
        return item;
    }

    /**
     * Starts from the stored count for the SKU, with 0 mapped to 1. Example: a new item with count
     * 0 yields photoCount 1 and the single-count label. Tapping the count row opens the picker
     * seeded with the current count.
     */
    private void bindCountPicker(final MaskItem item, UpsellProductFactory.UpsellOffer offer) {
        photoCount = item.getCount(sizeTemplate.getSku()) == 0 ? 1 : item.getCount(sizeTemplate.getSku());
        applyCount(item, photoCount);
        countLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SizeAndCountPickerDialog countPickerDialog = new SizeAndCountPickerDialog();
                countPickerDialog.setResultListener(new SizeAndCountPickerDialog.ResultListener() {
                    @Override
                    public void onResult(int position, String resultType) {
                        // The picker's position is taken directly as the new count.
                        photoCount = position;
                        applyCount(item, photoCount);
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putInt("count", photoCount);
                bundle.putString("type", "count");
                countPickerDialog.setArguments(bundle);
                countPickerDialog.setTitle(AppContext.getApplication().getString(R.string.CountDialogTitle));
                countPickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");

            }
        });
    }

    /**
     * Stores the count on the item before updating the label, so the item holds it even if text
     * handling fails. Counts above 1 use the plural string; 1 or less uses the single one.
     */
    private void applyCount(MaskItem item, int photoCount) {
        item.setCount(sizeTemplate.getSku(), photoCount);
        if (photoCount > 1) {
            countText.setText(getString(R.string.CountTwoOrMore, photoCount));
        } else {
            countText.setText(getString(R.string.CountSingle, photoCount));
        }
    }

    private void bindViews() {

        countLayout = (LinearLayout) rootView.findViewById(R.id.llTickets);
        colorPanel = (LinearLayout) rootView.findViewById(R.id.colorPanel);
        colorRowSecond = (LinearLayout) rootView.findViewById(R.id.colorsSecondRow);
        colorRowFirst = (LinearLayout) rootView.findViewById(R.id.colorsFirstRow);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayoutBottom);

        viewPager = (ViewPager) rootView.findViewById(R.id.vpMain);
        countText = (TextView) rootView.findViewById(R.id.tvCount);
        captionText = (TextView) rootView.findViewById(R.id.caption);
        confirmButton = (Button) rootView.findViewById(R.id.ConfirmButton);
        bannerContainer = (RelativeLayout) rootView.findViewById(R.id.LiveBanner);
        bannerImage = (ImageView) rootView.findViewById(R.id.VerticalBanner);

        // A fresh preview view is created with each view build, so settings from an earlier view
        // do not carry over.
        maskView = new McMaskView(getActivity());

        // Needs countLayout and bottomLayout, so it runs after they are found.
        adjustMargins();
    }

    private void updateMaskView() {
        if (maskView != null) {
            maskView.update(maskType, MaskCaptionManager.getInstance().getCurrentItem(), maskTemplate);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null view means onCreateView returned early, so there are no widgets to update.
        if (getView() == null) {
            return;
        }
        updateButtonsEnabled();
        // loadBanner ends in setupPager on every route it takes, so the pager gets its adapter
        // here and not in onCreateView.
        loadBanner();
    }

    protected void setupPager() {

        // Each call replaces the adapter with a new one bound to the current templateId.
        pagerAdapter = new MDBaseUpsellFragment.UpsellPagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setBackgroundColor(16711680);
        viewPager.setBackgroundResource(R.drawable.showmask);

    }

    /**
     * Rebuilds the palette buttons from the template. Buttons go into the first row until six are
     * placed; the rest go into the second row, which is then shown. Example: eight palettes put
     * buttons 1–6 in row one and 7–8 in row two. A saved colour reselects its button; with none
     * saved, the first button is clicked.
     */
    private void buildColorButtons() {

        colorButtons.clear();

        colorPanel.setVisibility(View.VISIBLE);
        colorRowSecond.removeAllViews();
        colorRowFirst.removeAllViews();
        colorRowSecond.setVisibility(View.GONE);

        final MaskItem currentItem = MaskCaptionManager.getInstance().getCurrentItem();

        // Copies the template's palettes into a new list before iterating.
        List<MaskPalette> palettes = new ArrayList<>(maskTemplate.getPalettes());
        // The rows are already cleared, so these types show an empty colour panel.
        if (maskType == 2 || maskType == 6 || palettes.isEmpty()) {
            return;
        }
        // Returning here also skips the final first-button click, which would fail on the empty
        // button list.
        if (maskType == 5) {
            // this type shows no color buttons, the first palette is applied
            MaskPalette palette = palettes.get(0);
            currentItem.setColor(palette.hexColor);
            currentItem.setPalette(palette);
            return;
        }
        for (MaskPalette palette : palettes) {
            String color = palette.hexColor;
            final WDCircleColorButton button = new WDCircleColorButton(getContext(), DeviceUtils.colorWithHexString(color));
            button.setTag(palette);
            // Makes the selection exclusive, turns the border off only for the first button,
            // stores the colour and palette, and redraws the preview with the view's own type and
            // template.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final WDCircleColorButton circleColorButton = (WDCircleColorButton) v;
                        circleColorButton.setSelected(true);
                        for (WDCircleColorButton colorButton : colorButtons) {
                            if (v != colorButton) {
                                colorButton.setSelected(false);
                            }
                        }
                        MaskPalette palette = (MaskPalette) v.getTag();
                        // Depends on the button already being in colorButtons; an index of -1
                        // would turn the border on.
                        int index = colorButtons.indexOf(circleColorButton);
                        if (index == 0) {
                            currentItem.setBorderEnabled(false);
                        } else {
                            currentItem.setBorderEnabled(true);
                        }
                        currentItem.setColor(palette.hexColor);
                        currentItem.setPalette(palette);

                        maskView.update(maskView.getMaskType(), currentItem, maskView.getMaskTemplate());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            RelativeLayout rl = new RelativeLayout(getActivity());
            LinearLayout.LayoutParams layoutParams;
            RelativeLayout.LayoutParams buttonParams;

            // Divides screen width less 100dp into six columns. Example: a 1080px screen at
            // density 3 gives (1080 − 300) / 6 = 130px per cell. A regular phone then gets 117px
            // buttons (130 × 0.9), a 1x2 phone gets 130px square buttons, and a tablet gets 60dp
            // buttons centred in the cell.
            int layoutWidth = (DeviceUtils.getScreenWidth(getActivity()) - DeviceUtils.dipToPixels(getActivity(), 100)) / 6;
            if (DeviceUtils.isPossibleTabletDevice(AppContext.getApplication())) {
                int buttonHeight = DeviceUtils.dipToPixels(getActivity(), 60);
                layoutParams = new LinearLayout.LayoutParams(layoutWidth, buttonHeight);
                buttonParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
                buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2) {
                layoutParams = new LinearLayout.LayoutParams(layoutWidth, layoutWidth);
                buttonParams = new RelativeLayout.LayoutParams(layoutWidth, layoutWidth);
            } else {
                int buttonHeight = (int) (layoutWidth * 0.9f);
                layoutParams = new LinearLayout.LayoutParams(layoutWidth, buttonHeight);
                buttonParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
            }

            // Added before the possible performClick below, because the click handler looks up
            // this button's index in the list.
            colorButtons.add(button);
            // True only when a colour is saved and equals this palette's hex, so the saved choice
            // is replayed through the click handler.
            if (!(currentItem.getSelectedColor() == null || !TextUtils.equals(currentItem.getSelectedColor(), palette.hexColor))) {
                button.setSelected(true);
                button.performClick();
            }

            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.addView(button, buttonParams);
            // the first row holds six buttons, the rest go to the second row
            if (colorButtons.size() < 7) {
                colorRowFirst.addView(rl, layoutParams);
            } else {
                colorRowSecond.setVisibility(View.VISIBLE);
                colorRowSecond.addView(rl, layoutParams);
            }

        }

        // Reached only when palettes exist, so colorButtons is not empty and index 0 exists; the
        // click applies the first palette with no border.
        if (TextUtils.isEmpty(currentItem.getSelectedColor())) {

            colorButtons.get(0).performClick();

        }

        // With only one colour there is nothing to choose, so the row is hidden; its colour was
        // still applied by the click above.
        if (colorButtons.size() <= 1) {
            colorRowFirst.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the caption bar only when the template has a text slot. The bar reads "add" when the
     * slot has no default text and the caption is missing or empty, otherwise "change". Tapping it
     * opens text editing. A current item must already be set.
     */
    private void updateCaption() {
        View bar = rootView.findViewById(R.id.AboveViewPagerNewCaptionBar);
        TextView tvAddText = (TextView) rootView.findViewById(R.id.CaptionBarText);

        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTextEdit();
            }
        });
        MaskSlot slot = maskTemplate.getSlot();
        if (slot != null) {
            bar.setVisibility(View.VISIBLE);
            MaskCaption maskCaption = MaskCaptionManager.getInstance().getCurrentItem().getCaption();
            if (TextUtils.isEmpty(slot.defaultText) && (maskCaption == null || TextUtils.isEmpty(maskCaption.getText()))) {
                tvAddText.setText(R.string.AddTextBar);
            } else {
                tvAddText.setText(R.string.ChangeTextBar);
            }
        } else {
            bar.setVisibility(View.GONE);
        }

    }

    private void updateButtonsEnabled() {
        // Because && binds tighter than ||, types 1, 4 and 5 are always enabled, and any other
        // type needs a current item with a first cart item.
        boolean isEnabled = maskType == 1 || maskType == 5
                || MaskCaptionManager.getInstance().getCurrentItem() != null && MaskCaptionManager.getInstance().getCurrentItem().getCartItem(0) != null
                || maskType == 4;
        countText.setEnabled(isEnabled);
        captionText.setEnabled(isEnabled);
        countLayout.setEnabled(isEnabled);
        confirmButton.setEnabled(isEnabled);
    }

    /**
     * The size cache is cleared only when the id really changes, so re-applying the same template
     * keeps the preview height. The fields are set before the rebuild so onCreateView keeps the
     * new id. Detaching and re-attaching runs onCreateView again; commit only schedules this, so
     * the rebuild happens later.
     */
    public void switchTemplate(String templateId) {
        if (templateId != null && !templateId.equals(this.templateId)) {
            cachedHeight = 0;
            cachedWidth = 0;
        }
        this.templateId = templateId;
        maskTemplate = MaskTemplateRepository.getMaskTemplate(templateId);
        maskType = maskTemplate.getMaskType();
        // re-attach the fragment to rebuild its view for the new template
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // setReorderingAllowed is called only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
            ft.setReorderingAllowed(false);
        }
        ft.detach(MaskFragment.this)
                .attach(MaskFragment.this).commit();
    }

    /**
     * Warns about blank slots: OK submits anyway, Cancel goes back to text editing. Failures while
     * building or showing the dialog are printed and ignored.
     */
    private void showConfirmDialog() {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.BlankConfirm)
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            submitMask();
                        }
                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openTextEdit();
                            dialog.dismiss();
                        }
                    }).create();

            // AlertDialog buttons can be fetched only once the dialog is showing, so tinting waits
            // for the show listener.
            dialog.setOnShowListener(di -> tintErrorDialogButtons(dialog, di));

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons are present in the confirm dialog.
     */
    private void tintErrorDialogButtons(AlertDialog dialog, DialogInterface di) {
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(getResources().getColor(R.color.AccentColor));
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setTextColor(getResources().getColor(R.color.AccentColor));
    }

    /**
     * Types 1, 4 and 5 first render the preview into a cart photo. A complete item fills missing
     * caption text and colour, writes count and image meta, and adds each cart item to MDCart; it
     * then registers this fragment and returns true. An incomplete item shows how many photos are
     * missing and returns false. Example: with 3 slots and 1 filled, the message reports 2; with 2
     * filled, the single-photo message is shown.
     */
    public boolean addToCart() {
        if (maskType == 1 || maskType == 4 || maskType == 5) {
            savePhotoToCart();
        }
        MaskItem item = MaskCaptionManager.getInstance().getCurrentItem();
        if (item == null) {
            return false;
        }
        if (item.isComplete()) {
            // A null size template skips the cart updates, but the method still registers the
            // selection and returns true.
            if (sizeTemplate != null) {
                for (MDCartItem cartItem : item.getCartItems()) {
                    int count = item.getCount(sizeTemplate.getSku());
                    MaskCaption caption = item.getCaption();
                    if (caption != null) {
                        try {
                            MaskSlot slot = maskTemplate.getSlot();
                            // Default text is applied only to a caption the user has not
                            // customised and that is still empty.
                            if (!caption.isCustomized() && TextUtils.isEmpty(caption.getText())) {
                                caption.setDefaultText(slot.defaultText);
                            }
                            // Colour fallback order: the palette's caption colour if set, else the
                            // slot's default colour.
                            if (TextUtils.isEmpty(caption.getColor())) {
                                MaskPalette palette = item.getPalette();
                                if (palette != null && !TextUtils.isEmpty(palette.caption)) {
                                    caption.setColor(palette.caption);
                                } else {
                                    caption.setColor(slot.defaultColor);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Image meta is written only when the item has a photo; otherwise the cart
                    // item's count is not set here.
                    if (item.getPhoto() != null) {
                        cartItem.setCountAndMeta(sizeTemplate.getSku(), count, item.getPhoto().getImageMeta());
                    }
                    item.setCount(sizeTemplate.getSku(), count);
                    MDCart.getInstance().addItem(cartItem);
                    MaskCaptionManager.getInstance().saveItem(item);
                }
                notifyCartChanged();
            }

            refreshCart();
            MyDealsUpsellManager.getInstance().addSelectedUpsell(this);
            return true;
        } else {
            MaskTemplate template = MaskTemplateRepository.getMaskTemplate(item.getTemplateId());
            if (template == null) {
                return false;
            }
            ArrayList<MaskPhotoSlot> photoSlots = template.getPhotoSlots();
            if (photoSlots != null && !photoSlots.isEmpty()) {
                int left = photoSlots.size() - item.getFilledCount();
                if (left != 1) {
                    String msg = String.format(AppContext.getApplication().getString(R.string.PhotoRequired), left);
                    showErrorDialog(msg);
                } else {
                    String msg = AppContext.getApplication().getString(R.string.PhotoRequiredOne);
                    showErrorDialog(msg);
                }
            }
        }
        return false;
    }

    /**
     * Snapshots the preview bitmap into a JPEG in the cache, describes it as a local Photo whose
     * id equals its file URI, and adds it to MDCart as an upsell-only item. That item becomes the
     * current cart item and is linked to the current mask item through a MaskPhoto and its cart
     * item id. Upload starts only after all of this is linked. A current mask item must exist.
     */
    public void savePhotoToCart() {
        Photo photo = new Photo();
        Bitmap bitmap = maskView.getCachedBmpOfView();
        photo.width = bitmap.getWidth();
        photo.from = Source.Local;
        photo.timestamp = System.currentTimeMillis();
        photo.height = bitmap.getHeight();
        String imagePath = DeviceUtils.convertBitmapToJpgFile(bitmap, createCacheFilePath());
        photo.path = "file://" + imagePath;
        File photoFile = new File(imagePath);
        photo.name = photoFile.getName();
        photo.size = String.valueOf(photoFile.length());
        photo.id = photo.path;
        MDCartItem cartItem = MDCart.getInstance().addPhotoItem(photo.path, null, photo.path, photo, false);
        cartItem.setJustForUpsell(true);
        MyDealsUpsellManager.getInstance().setCurrentCartItem(cartItem);
        selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        MaskPhoto maskPhoto = new MaskPhoto();
        maskPhoto.setCartItemId(MyDealsUpsellManager.getInstance().getCurrentCartItem().getItemId());
        MaskItem maskItem = MaskCaptionManager.getInstance().getCurrentItem();
        maskItem.setPhoto(maskPhoto);
        maskItem.addCartItem(selectedCartItem);
        maskItem.setCartItemId(selectedCartItem.getItemId());

        MaskCaptionManager.getInstance().setCurrentItem(maskItem);
        //start upload
        UploadController.sharedController().startUpload(selectedCartItem.getItemId());
    }

    /**
     * If slot 0 reports empty slots, the confirm dialog is shown and false is returned, even
     * though OK there still submits. Otherwise it submits and returns true, whether or not the add
     * succeeded.
     */
    public boolean handleNext() {
        MaskItem item = MaskCaptionManager.getInstance().getCurrentItem();
        if (item.hasEmptySlots(0)) {
            showConfirmDialog();

            return false;
        } else {
            submitMask();
        }

        return true;
    }

    /**
     * Clears the captured item's cart entries before the current item is added again, and shows
     * the loading dialog only when addToCart succeeded.
     */
    private void submitMask() {
        clearPendingItem();
        if (!addToCart()) {
            return;
        }
        progressDialog2 = new LoadingDialog(getActivity(), this);
        progressDialog2.show();
    }

    /**
     * On success, resets the current item, template and pending list, builds the mask cart JSON
     * and returns the host to its pager. On failure, hands off to the host activity's addToCart.
     */
    @Override
    public void onLoadingResult(boolean isSuccessful) {
        progressDialog2.dismiss();
        if (isSuccessful) {
            MaskCaptionManager.getInstance().setCurrentItem(null);
            maskTemplate = null;
            templateId = null;
            MaskCaptionManager.getInstance().getPendingItems().clear();
            ((MDUpsellTemplateActivity) getActivity()).resetMaskPosition(true);
            MDCart.getInstance().buildCartJson(ProductType.MASK);
            ((MDUpsellTemplateActivity) getActivity()).showViewPager();
        } else {
            ((MDUpsellTemplateActivity) getActivity()).addToCart();

        }
    }

    public void notifyCartChanged() {

    }

    public void refreshCart() {

    }

    public void captureSelection(boolean enabled) {

    }

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig productConfig, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams lp, ImageTouchView iv, boolean isFromClick) {

    }

    /**
     * Names the file by the current millisecond inside cache/view, so two calls in the same
     * millisecond get the same path.
     */
    public String createCacheFilePath() {
        File dir = new File(getContext().getCacheDir() + File.separator + "view");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + File.separator + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Changes the container's own params in place into a square whose side is min(height, width −
     * 100dp). Example: height 1500 and width 1080 at density 3 give min(1500, 780) = 780.
     */
    private FrameLayout.LayoutParams layoutMaskView(int containerHeight, int mTextActiveWidth, ViewGroup maskContainer) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) maskContainer.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = Math.min(containerHeight, mTextActiveWidth - DeviceUtils.dipToPixels(getContext(), 100));
        params.height = params.width;
        return params;
    }

    /**
     * Tablets and 1x2 phones get 20dp top margin and 34dp bottom padding; other devices get 5dp
     * and 10dp.
     */
    public void adjustMargins() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) countLayout.getLayoutParams();
        if (DeviceUtils.isPossibleTabletDevice(AppContext.getApplication()) || DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2) {
            layoutParams.topMargin = DeviceUtils.dipToPixels(getActivity(), 20);
            bottomLayout.setPadding(0, 0, 0, DeviceUtils.dipToPixels(getActivity(), 34));
        } else {
            layoutParams.topMargin = DeviceUtils.dipToPixels(getActivity(), 5);
            bottomLayout.setPadding(0, 0, 0, DeviceUtils.dipToPixels(getActivity(), 10));
        }
    }


    /**
     * Picks a banner URL variant, then shows it as an image or a live banner; every route ends in
     * setupPager. In PCU mode, an unpaid state with a positive paid count swaps "_designer" for
     * "_pcu_deeplink", otherwise for "_free_pcu_deeplink". Outside PCU mode, an active upsell that
     * is paid or has a zero paid count gets "_free_designer". Example: "mask_designer.png" in an
     * unpaid PCU case with paid count 2 becomes "mask_pcu_deeplink.png".
     */
    private void loadBanner() {
        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if (offer == null) {
            return;
        }
        initBannerTopMargin(offer, bannerImage);

        String backgroundUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();

        if (McMaskManager.getInstance().isPcuMode()) {

            if (!MaskCaptionManager.getInstance().isPaid() && MaskCaptionManager.getInstance().getPaidCount() > 0) {
                backgroundUrl = backgroundUrl.replace("_designer", "_pcu_deeplink");
            } else {
                backgroundUrl = backgroundUrl.replace("_designer", "_free_pcu_deeplink");
            }

        } else if (MyDealsUpsellManager.getInstance().isUpsellActive() && (MaskCaptionManager.getInstance().isPaid() || MaskCaptionManager.getInstance().getPaidCount() == 0)) {
            backgroundUrl = backgroundUrl.replace("_designer", "_free_designer");
        }

        if (!TextUtils.isEmpty(backgroundUrl)) {
            // URLs ending in an image extension load as a picture; all others are treated as live
            // banner JSON.
            if (backgroundUrl.endsWith("jpg") || backgroundUrl.endsWith("jpeg") || backgroundUrl.endsWith("png")) {
                BannerLoader.getInstance().loadBannerInto(backgroundUrl, bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                        // Stretches the image to screen width and keeps its aspect ratio. Example:
                        // a 750x300 bitmap on a 1080px screen gives 1080 × 300 / 750 = 432px.
                        // Multiplying before dividing keeps integer precision.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (bitmap != null) {
                            params.width = DeviceUtils.getScreenWidth(getActivity());
                            params.height = (params.width * bitmap.getHeight() / bitmap.getWidth());
                        }
                        view.setLayoutParams(params);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                        MaskFragment.this.setupPager();
                    }
                });
            } else {
                // any other url points to a live banner json, cached by the url's hash
                String url = backgroundUrl;

                // The cache key is the url's hashCode as a decimal string. On a hit the network is
                // not used, and a parse failure still ends in setupPager.
                String jsonString = SecurePreferences.instance().getString("" + url.hashCode(), "");
                if (!TextUtils.isEmpty(jsonString)) {
                    try {
                        showLiveBanner(new JSONObject(jsonString));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MaskFragment.this.setupPager();
                } else {
                    // On a cache miss the JSON is fetched; only its "value" object is cached and
                    // shown.
                    RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(url), new ApiCallback() {

                        public void handleResult(JSONObject resultObj) {

                            // A null context means the fragment is detached, so no banner is
                            // shown, but the pager is still set up.
                            if (getContext() != null && resultObj != null) {
                                JSONObject banner = resultObj.optJSONObject("value");
                                if (banner != null) {
                                    // cache the banner json
                                    SecurePreferences.instance().putString("" + url.hashCode(), banner.toString());
                                    showLiveBanner(banner);
                                }
                            }
                            MaskFragment.this.setupPager();
                        }

                        @Override
                        public void onSuccess(Object jsonObject) {
                            handleResult((JSONObject) jsonObject);
                        }

                        @Override
                        public void onFailure(String error) {
                            // A failed fetch still sets up the pager, so the screen stays usable
                            // without a banner.
                            MaskFragment.this.setupPager();
                        }

                        @Override
                        public void onFinish() {

                        }

                    });
                }
            }
        } else {
            setupPager();
        }
    }

    /**
     * Replaces the static image with a live banner view. When both "add_another" and "free" are
     * present and not JSON null, only the one chosen by the manager is passed on; otherwise the
     * whole object is.
     */
    private void showLiveBanner(JSONObject freeBanner) {
        MaskLiveBannerView liveBannerView = new MaskLiveBannerView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerImage.setVisibility(View.GONE);
        if (!freeBanner.isNull("add_another") && !freeBanner.isNull("free")) {
            freeBanner = McMaskManager.getInstance().useAddAnother() ? freeBanner.optJSONObject("add_another") : freeBanner.optJSONObject("free");
        }
        liveBannerView.setData(freeBanner);
        liveBannerView.setLayoutParams(params);
        bannerContainer.removeAllViews();
        bannerContainer.addView(liveBannerView);
    }

    /**
     * A single-button error message; failures while showing it are printed and ignored.
     */
    private void showErrorDialog(String msg) {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(msg)
                    .setPositiveButton(R.string.ErrorDialogOk, (dialog1, which) -> dismissDialog(dialog1, which)).create();
            dialog.setOnShowListener(di -> tintConfirmDialogButtons(dialog, di));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tintConfirmDialogButtons(AlertDialog dialog, DialogInterface di) {
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(getResources().getColor(R.color.AccentColor));
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setTextColor(getResources().getColor(R.color.AccentColor));
    }

    /**
     * A static helper so the positive-button lambda just dismisses the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * False when there is no current item, or when the item has no photos.
     */
    @Override
    public boolean hasSelectedPhotos() {
        MaskItem item = MaskCaptionManager.getInstance().getCurrentItem();
        return item != null && !item.getPhotos().isEmpty();
    }
}
