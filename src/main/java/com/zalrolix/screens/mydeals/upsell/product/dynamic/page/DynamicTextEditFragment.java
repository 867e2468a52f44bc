/*
 * Edits the text captions of one dynamic product item. A preview PCUView is built in a container
 * half the screen tall, and one EditText row is built for each caption in the preview's caption
 * map. Each row's CaptionWatcher fits the typed text to its slot, records the fitting part and any
 * overflow in a shared CaptionTag, colors the overflow and pushes the fitting part to the preview.
 * A CaptionInputFilter screens each insertion before it lands. The caption menu changes font,
 * color and alignment of the focused caption through the same tags. Done is blocked while any tag
 * marks overflow; otherwise dirty tags are written back to their DynamicCaption objects and the
 * activity shows the design screen.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.common.FontCache;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseEditTextFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuCallbacks;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicViewBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.CaptionRect;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayoutBackground;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateKind;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.TextTouchView;
import com.zalrolix.views.pcuview.PCUTextView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

/**
 * The host activity must be an MDUpsellTemplateActivity, since its next button and design screen
 * are used by cast. setItemId must be called before the first layout pass, because the layout, the
 * menu and saving all read itemId and dynamicItem.
 */
public class DynamicTextEditFragment extends MDBaseEditTextFragment {
    private ScrollView scrollView;
    private FrameLayout captionContainer;
    /**
     * Replaced by each successful resizeCaptionArea call; rebuildCaptionRows reads captions from
     * whichever view is held here.
     */
    private PCUView pcuView;
    private View rootView;
    private LinearLayout captionListLayout;

    /**
     * The watcher whose caption the menu edits. It is set by focus changes, by a key match in
     * rebuildCaptionRows, or else by falling back to the first row.
     */
    private CaptionWatcher currentWatcher;
    private DynamicItem dynamicItem;
    private String itemId;
    /**
     * Key of the caption being edited, compared with MaskSlot keys. It is handed to
     * DynamicViewBuilder before each preview build and read by the menu getters.
     */
    private String currentCaptionKey;

    private WDCaptionMenuManager captionMenuManager;
    private Button confirmButton;
    /**
     * Gates saveCaptions. Menu changes, the font fallback in filterCaptionText and onEditDone set
     * it; it is cleared on show and after a full save.
     */
    private boolean dirty = false;
    /**
     * Keyed by MaskSlot key, so a second slot with the same key replaces the earlier watcher in
     * the map.
     */
    protected HashMap<String, CaptionWatcher> watchers = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When the fragment is shown again, dirty is cleared and the whole layout is rebuilt. When it
     * is hidden, every watcher is detached so later text changes on those rows no longer run the
     * fitting logic. Any exception here is printed and swallowed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                setDirty(false);
                refreshLayoutDeferred();
            } else {
                if (watchers.size() > 0) {
                    for (CaptionWatcher watcher : watchers.values()) {
                        watcher.detachWatcher();
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout runs deferred, because captionContainer has no measured width while the view is
     * still being created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_dynamic_text_edit, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        bindViews();

        refreshLayoutDeferred();
        return rootView;
    }

    private void bindViews() {
        captionContainer = rootView.findViewById(AppResources.Ids.caption_container);
        captionListLayout = rootView.findViewById(AppResources.Ids.caption_list);
        scrollView = rootView.findViewById(AppResources.Ids.scroll_view);
        // Set here so pcuView is never null before resizeCaptionArea swaps in the built preview.
        pcuView = new PCUView(getContext());
    }

    /**
     * Hides the menu first, then asks the activity 200 ms later to show the design screen for this
     * item.
     */
    public void dismissMenuAndRefresh() {
        if (captionMenuManager != null) {
            captionMenuManager.hideMenu(false);
        }

        // A no-argument Handler posts to the looper of the calling thread, which is the main
        // thread when called from a click or an editor action.
        new Handler().postDelayed(() -> openItemEditor(), 200);
    }



    private void openItemEditor() {
        MDUpsellTemplateActivity upsellTemplateActivity = ((MDUpsellTemplateActivity) getActivity());
        upsellTemplateActivity.showDesignFragment(itemId);
    }

    /**
     * Validation runs first: on any overflow the dialog is shown and nothing is saved. Text edits
     * never set dirty themselves, so it is forced true here to make saveCaptions write the typed
     * text back.
     */
    private void onEditDone() {
        if (!hasInvalidCaption()) {
            DeviceUtils.hideSoftKeyboard(getContext(), getView());

            setDirty(true);
            saveCaptions();
            dismissMenuAndRefresh();
        }
    }

    /**
     * Takes over the activity's next button and replaces its listener on every layout pass, so the
     * button always calls this fragment's onEditDone.
     */
    private void setupConfirmButton(DynamicTemplateManager.ProductConfig productConfig) {
        MDUpsellTemplateActivity upsellTemplateActivity = ((MDUpsellTemplateActivity) getActivity());
        confirmButton = upsellTemplateActivity.getNextButton();
        confirmButton.setText(AppResources.StringIds.done);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditDone();
            }
        });
        confirmButton.setEnabled(true);

        DynamicProductDesign design = DynamicTemplateManager.getInstance().getExtraTemplate("designer");
        // The button text uses the designer template's hex color only for an FG-style config with
        // a non-empty value; in every other case it is white.
        if (productConfig != null && productConfig.isFgStyle && !TextUtils.isEmpty(design.productConfig.template)) {
            int color = ColorUtils.colorWithHexString(design.productConfig.template);
            confirmButton.setTextColor(color);
        } else {
            confirmButton.setTextColor(Color.WHITE);
        }

        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after rows are rebuilt. It does nothing when no caption row exists, because
     * currentWatcher is then null.
     */
    private void focusCurrentCaption() {
        // Focus the current caption's edit text.
        if (currentWatcher != null && currentWatcher.editText != null) {
            currentWatcher.editText.setFocusable(true);
            currentWatcher.editText.requestFocus();
            StatusBarUtils.showSoftKeyboard(getActivity(), currentWatcher.editText);
        }
    }

    /**
     * Layout takes two hops: a Handler post to run after the current message, then a post on the
     * container to give it a layout pass before layoutCaptions reads its width.
     */
    private void refreshLayoutDeferred() {
        new Handler().post(() -> refreshLayoutPosted());
    }

    private void refreshLayoutPosted() {
        captionContainer.post(() -> layoutCaptions());
    }

    /**
     * Order matters here. The edit slot name must reach DynamicViewBuilder before the preview is
     * built, and rows are read from the new preview's caption map, so they must come after it.
     * Focus needs the rows to exist.
     */
    private void layoutCaptions() {
        int screenHeight = StatusBarUtils.getScreenHeight(getActivity());
        // For example, a screen height of 1920 px gives a caption area 960 px tall. The width is
        // whatever the container already measures.
        int captionContainerHeight = screenHeight / 2;
        setContainerHeight(captionContainerHeight);
        DynamicViewBuilder.getInstance().setEditSlotName(currentCaptionKey);
        resizeCaptionArea(captionContainer.getWidth(), captionContainerHeight);

        rebuildCaptionRows();

        focusCurrentCaption();

        DynamicTemplateManager.ProductConfig productConfig = DynamicTemplateManager.getInstance().getCurrentConfig();

        // The caption menu is shown for every template except FGTemplate, and also when no config
        // is current.
        if (productConfig == null || productConfig.templateType != TemplateKind.TemplateType.FGTemplate) {
            showCaptionMenu();
        }

        setupConfirmButton(productConfig);
    }

    /**
     * If the width or height is not positive, it returns early, and the previous preview and its
     * captions stay in place.
     */
    private void resizeCaptionArea(int captionContainerWidth, int captionContainerHeight) {
        if (captionContainerWidth <= 0 || captionContainerHeight <= 0) {
            return;
        }
        captionContainer.getLayoutParams().width = captionContainerWidth;
        captionContainer.getLayoutParams().height = captionContainerHeight;

        // The old preview is dropped before the new one is added. If a lookup below then fails,
        // the container stays empty.
        captionContainer.removeAllViews();

        DynamicTemplateManager manager = DynamicTemplateManager.getInstance();
        DynamicItemManager itemManager = DynamicItemManager.getInstance();

        // This local shadows the field, so the lookup uses the latest itemId even if the field was
        // cached earlier.
        DynamicItem dynamicItem = itemManager.getOrCreateItem(itemId);
        CaptionLayout captionLayout = manager.getTemplateLayer(itemId);
        DynamicLayout layoutInfo = manager.findLayerItem(dynamicItem.getProductId(), dynamicItem.getLayoutId());

        if (captionLayout == null || layoutInfo == null) {
            return;
        }

        int layoutWidth = captionLayout.getWidth();
        int layoutHeight = captionLayout.getHeight();

        CaptionRect layerInfo;
        // A caption rect named by the layout takes priority. Otherwise a rect is chosen from the
        // layout's width and height.
        if (!TextUtils.isEmpty(layoutInfo.getCaptionRectName())) {
            layerInfo = manager.getSizeVariant(layoutInfo.getCaptionRectName());
        } else {
            layerInfo = manager.getSizeVariantForOrientation(layoutWidth , layoutHeight);
        }

        String captionLayerName = layerInfo.layerName;
        UpsellTemplate template = new UpsellTemplate();
        template.width = (int) layerInfo.width;
        template.height = (int) layerInfo.height;
        template.rects = new RectF(layerInfo.left, layerInfo.top, layerInfo.right, layerInfo.bottom);
        int margin = (int) layerInfo.margin;
        // The margin is truncated to an int and used on all four sides. For example, 12.5 becomes
        // {12, 12, 12, 12}.
        template.margins = new int[]{margin, margin, margin, margin};

        HashMap<String, PCUView.ImageSlot> imageSlotMap = DynamicViewBuilder.getInstance().buildPcuLayers(itemId, captionLayerName, captionContainerWidth, captionContainerHeight, template);

        ArrayList<String> secondaryLayers = DynamicViewBuilder.getInstance().getLayerIds(dynamicItem.getProductId(), dynamicItem.getLayoutId());
        ArrayList<String> masks = DynamicViewBuilder.getInstance().getMaskNames(dynamicItem.getProductId(), dynamicItem.getLayoutId());
        boolean touchEnabled = true;
        boolean editEnabled = true;
        boolean shadowEnabled = false;
        boolean highlightEnabled = false;
        // Touch and editing are on, while shadow and highlight are off.
        PCUView.ViewState viewState = new PCUView.ViewState(touchEnabled, editEnabled,shadowEnabled, highlightEnabled);

        pcuView = DynamicViewBuilder.getInstance().createView(getActivity(), itemId, imageSlotMap, secondaryLayers, masks, viewState, new PCUView.PCUViewListener() {
            @Override
            public void onLayoutStart(PCUView pcuView) {
                // Touch is turned off again at layout start, even though the ViewState asked for
                // touch, so the preview itself cannot be dragged here.
                pcuView.setEditable(true);
                pcuView.setEnabled(true);
                pcuView.setTouchEnabled(false);
            }

            @Override
            public void onLoadFailed(PCUView pcuView) {

            }

            @Override
            public void onLayoutFinished(PCUView pcuView) {
                // Rebuilds rows only if layoutCaptions found no captions right after createView,
                // which covers a preview whose captions appear only once its layout finishes.
                if (captionListLayout.getChildCount() <= 0 && watchers.isEmpty()) {
                    rebuildCaptionRows();
                    focusCurrentCaption();
                }
            }

            @Override
            public void onPhotoClick(PCUView pcuView, String imageKey) {

            }

            @Override
            public void onImageClick(PCUView pcuView, String imageKey) {

            }

            @Override
            public void onPhotoEdited(PCUView pcuView, String captionKey, MDPhotoEditHelper photoEditHelper) {

            }
        });

        // Keeps the menu's selected color in step with color changes made in the preview,
        // converted to a hex string.
        pcuView.setRefreshCaptionColorCallBack(new PCUView.CaptionColorCallback() {
            @Override
            public void onCaptionColorChanged(int currentColor) {
                if (captionMenuManager != null) {
                    captionMenuManager.setSelectedColor(DeviceUtils.hexStringForColor(currentColor));
                }
            }
        });

        captionContainer.addView(pcuView);
    }

    private void setContainerHeight(int captionContainerHeight) {
        ViewGroup.LayoutParams params = captionContainer.getLayoutParams();
        params.height = captionContainerHeight;
        captionContainer.setLayoutParams(params);
    }

    /**
     * Caches the item so the menu getters and saveCaptions have it; getOrCreateItem returns an
     * item even for a new id.
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
        DynamicItemManager itemManager = DynamicItemManager.getInstance();
        this.dynamicItem = itemManager.getOrCreateItem(itemId);
    }

    /**
     * Picks the caption row to focus on the next rebuild; it is matched against each slot's key.
     */
    public void setCurrentKey(String key) {
        currentCaptionKey = key;
    }

    /**
     * Detaches before clearing, so the removed EditTexts keep no reference back to their watchers.
     */
    @Override
    protected void releaseResources() {
        if (watchers.size() > 0) {
            for (CaptionWatcher watcher : watchers.values()) {
                watcher.detachWatcher();
            }
        }
        watchers.clear();
        captionListLayout.removeAllViews();

    }

    /**
     * Rows follow the iteration order of the preview's caption map. Entries that are null or lack
     * a DynamicCaption get no row and no watcher.
     */
    private void rebuildCaptionRows() {
        captionListLayout.removeAllViews();
        watchers.clear();

        CaptionWatcher firstWatcher = null;

        Collection<PCUTextView> pcuCaptions = pcuView.getCaptionMap().values();
        Iterator<PCUTextView> iterator = pcuCaptions.iterator();

        while (iterator.hasNext()) {
            PCUTextView pcuCaption = iterator.next();
            if (pcuCaption == null) {
                continue;
            }
            DynamicCaption caption = pcuCaption.dynamicCaption;
            if (caption == null) {
                continue;
            }
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            LinearLayout baseLayout = (LinearLayout) layoutInflater.inflate(AppResources.LayoutIds.item_caption_edit, captionListLayout, false);

            // The row layout must have its EditText as its first child. The row itself later
            // serves as the background that shows the error state.
            EditText editText = (EditText) baseLayout.getChildAt(0);
            editText.setTextSize(20);

            MaskSlot captionStyle = pcuCaption.slot;
            // A centered slot forces CENTER alignment whatever the caption's own alignment.
            MDBaseCaption.TextAlign textAlign = captionStyle.centered ? MDBaseCaption.TextAlign.CENTER : caption.getAlign();

            setCaptionAlign(editText, textAlign);

            // Multi-line rows are 100 dp tall, wrap their text and always use the NEXT action.
            // Only single-line rows can offer DONE.
            if (captionStyle.isMultiLine()) {
                editText.setSingleLine(false);
                editText.setHorizontallyScrolling(false);

                ViewGroup.LayoutParams params = editText.getLayoutParams();
                params.height = StorageUtils.dipToPixels(100);
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            } else {
                editText.setSingleLine();
                editText.setHorizontallyScrolling(true);

                ViewGroup.LayoutParams params = editText.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // hasNext is read after next has already returned this caption, so false means
                // this is the last one. With three captions, the first two get NEXT and the third
                // gets DONE.
                if (pcuView.getCaptionMap().size() == 1 || !iterator.hasNext()) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                } else {
                    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                }
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }

            // A template font for the caption's family supplies both the preview size and the
            // typeface. Otherwise the slot's font comes from FontCache, with the 20 sp size set
            // above.
            FontStyle cdnFontFace = DynamicTemplateManager.getInstance().getTemplateItem(caption.getFontFamily());
            if (cdnFontFace == null) {
                String face = captionStyle.font;
                final Typeface typeface = FontCache.getInstance().getTypeface(face);
                editText.setTypeface(typeface);
            } else {
                setTextSizeFromFont(editText, cdnFontFace);
                editText.setTypeface(cdnFontFace.getTypeface());
            }
            // The placeholder is shown only for a caption that was never edited and has empty
            // text.
            if (!caption.isEdited() && TextUtils.isEmpty(caption.getText())) {
                String placeholder = captionStyle.placeholder;
                editText.setText(placeholder);
            } else {
                editText.setText(caption.getText());
            }
            // The editor text is always black, whatever color the caption has.
            editText.setTextColor(Color.BLACK);

            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Index 2 of getCompoundDrawables is the right drawable, so the row layout
                        // must set one. The hit zone is twice its width: with a 600 px field and a
                        // 40 px drawable, a release at x ≥ 520 clears the text.
                        final int DRAWABLE_RIGHT = 2;
                        // A tap on the right drawable clears the text.
                        if (event.getX() >= (editText.getWidth() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() * 2)) {
                            editText.setText("");
                            return true;
                        } else if (captionMenuManager != null) {
                            captionMenuManager.selectTab(null, 0);
                        }
                    }

                    // Returning false lets the EditText still handle the touch, so it takes focus
                    // and places the cursor as usual.
                    return false;
                }
            });

            editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

            // Focus moves the menu's target. The tag is read back to find the watcher, so later
            // font, color and alignment changes apply to the focused caption.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (v.getTag() != null && v.getTag() instanceof CaptionTag) {
                            CaptionTag captionTag = (CaptionTag) v.getTag();
                            CaptionWatcher captionWatcher = watchers.get(captionTag.key);
                            if (captionWatcher != null && captionWatcher != currentWatcher) {
                                currentWatcher = captionWatcher;
                                currentCaptionKey = captionTag.key;
                            }

                        }
                    }
                }
            });

            selectOrEndText(editText, captionStyle.placeholder, caption);

            // Add layout to the caption list.
            captionListLayout.addView(baseLayout);

            // The watcher and filter are attached only after setText, so the initial placeholder
            // or stored text is neither filtered nor fitted. The tag starts out valid, with
            // dirtyFlag true.
            CaptionWatcher watcher = new CaptionWatcher(pcuCaption, editText, caption, captionStyle);
            this.watchers.put(captionStyle.key, watcher);
            editText.addTextChangedListener(watcher);

            CaptionInputFilter inputFilter = new CaptionInputFilter(editText, caption, captionStyle);
            editText.setFilters(new InputFilter[]{inputFilter});

            CaptionTag tag = watcher.tag;
            // This is the same CaptionTag object the watcher updates. hasInvalidCaption and
            // saveCaptions read it back through getTag.
            editText.setTag(tag);

            if (firstWatcher == null) {
                firstWatcher = watcher;
            }

            if (TextUtils.equals(currentCaptionKey, captionStyle.key)) {
                currentWatcher = watcher;
            }
        }

        // The watchers map was cleared above, so a watcher from an earlier build never matches.
        // Without a key match, the first row becomes current.
        if (currentWatcher == null || !watchers.containsValue(currentWatcher)) {
            currentWatcher = firstWatcher;
        }
    }

    /**
     * Only DONE is acted on. Returning false lets the IME's default handling run too, such as
     * moving focus on NEXT.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                onEditDone();
                break;
        }

        return false;
    }
    private void setCaptionAlign(EditText editText, MDBaseCaption.TextAlign align) {
        int gravity = MDBaseCaption.TextAlign.getGravity(align);

        editText.setGravity(gravity);
    }
    /**
     * Selects all text while the field still shows the placeholder, so typing replaces it. An
     * edited caption always gets the cursor at the end.
     */
    private void selectOrEndText(EditText editText, String placeholder, DynamicCaption caption) {
        boolean selectText = false;
        if (caption.isEdited()) {
            selectText = false;
        }
        else if (caption.getText() != null && caption.getText().equals(placeholder)) {
            selectText = true;
        }
        else {
            if (editText.getText() != null && placeholder != null && placeholder.equals("" + editText.getText())) {
                selectText = true;
            }
        }
        if (selectText) {
            editText.selectAll();
        }
        else {
            editText.setSelection(editText.getText().length());
        }
    }
    /**
     * Returns true only when removeIllegalCharactorEmoji, run with the region flag, changes the
     * string. Empty or null input returns false.
     */
    private boolean containsEmoji(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        boolean isPL = RegionUtils.isPL();
        String emojiText = DeviceUtils.removeIllegalCharactorEmoji(text, isPL);
        return emojiText != null && !emojiText.equals(text);
    }

    /**
     * Under InputFilter rules, returning "" drops the insertion, returning null keeps it unchanged
     * and returning a string replaces it.
     */
    private class CaptionInputFilter implements InputFilter {
        private EditText editText;
        private DynamicCaption caption;
        private MaskSlot captionStyle;

        public CaptionInputFilter(EditText editText, DynamicCaption caption, MaskSlot captionStyle) {
            this.editText = editText;
            this.caption = caption;
            this.captionStyle = captionStyle;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String text = source.subSequence(start, end).toString();
            text = filterCaptionText(editText, text, caption, captionStyle);
            // If filterCaptionText changes any part of the inserted text, the whole insertion is
            // dropped, not just the bad characters. Pasting "hi" followed by an emoji therefore
            // inserts nothing.
            if (!source.subSequence(start, end).toString().equals(text)) {
                return "";
            }
            // Strip right-to-left characters.
            final String filterArabic =stripBidiChars(text);
            // Right-to-left characters alone are removed while the rest of the insertion is kept.
            if (!text.equals(filterArabic)) {
                return filterArabic;
            }
            return null;
        }
    }

    /**
     * Drops characters whose directionality is R, AL, RLE or RLO and keeps everything else in
     * order. Empty input, or input where every character is dropped, returns "".
     */
    private String stripBidiChars(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                    Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                    Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                continue;
            }
            sb.append(c);
        }
        if (sb.length() <= 0) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Per-row state. It fits the text, decides validity in tag.dirtyFlag, colors the field and
     * updates the preview on every change.
     */
    class CaptionWatcher implements TextWatcher {
        /**
         * One-shot guard, so the placeholder is stripped at most once per watcher.
         */
        boolean edited = false;
        CaptionTag tag;
        PCUTextView pcuCaption;
        EditText editText;
        DynamicCaption caption;
        MaskSlot captionStyle;
        String lastText;
        private ForegroundColorSpan blackSpan;
        private ForegroundColorSpan errorSpan;

        public CaptionWatcher(PCUTextView pcuCaption, EditText editText, DynamicCaption caption, MaskSlot captionStyle) {
            this.tag = new CaptionTag();
            this.pcuCaption = pcuCaption;
            this.editText = editText;
            this.caption = caption;
            this.captionStyle = captionStyle;

            this.tag.key = captionStyle.key;
            this.tag.value = this.editText.getText().toString();
        }

        public void detachWatcher() {
            editText.removeTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // For an unedited caption: when the text contains the placeholder but is not exactly
            // it, the placeholder is removed once. Typing "A" after "Your text" leaves just "A".
            if (!caption.isEdited() && !TextUtils.isEmpty(captionStyle.placeholder)) {
                if (s.toString().contains(captionStyle.placeholder) && !s.toString().equals(captionStyle.placeholder) && !edited) {
                    text = s.toString().replace(captionStyle.placeholder, "");
                    // The watcher is removed around setText so this method does not run again on
                    // its own change. s is then re-read so the spans below land on the new
                    // Editable.
                    editText.removeTextChangedListener(this);
                    editText.setText(text);
                    s = editText.getText();
                    editText.setSelection(text.length());
                    editText.addTextChangedListener(this);
                    edited = true;
                }
            }
            lastText = caption.getColor();
            com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout.CaptionLayoutResult layoutResult = null;
            if (!TextUtils.isEmpty(s.toString())) {
                // Clears value, text and dirtyFlag but keeps the menu's choices (style, color and
                // fontName).
                tag.reset();
                if (pcuCaption.getCaptionView() != null) {
                    // A font chosen in the menu wins, then the template font for the caption's
                    // family, then the slot's default font.
                    FontStyle font = tag.style != null ? tag.style : resolveFontStyle(captionStyle, caption);
                    layoutResult = pcuCaption.getCaptionView().measureCaption(caption, text, font);
                }
                // A maxLength of -1 means the measured fit decides. With no caption view, the text
                // becomes null and the tag keeps its reset values. Otherwise the text is cut to
                // maxLength characters: with 10, "Happy birthday" becomes "Happy birt".
                int maxLength = captionStyle.maxLength;
                if (maxLength == -1) {
                    text = layoutResult == null ? null : layoutResult.text;
                } else {
                    if (text.length() > maxLength) {
                        text = text.substring(0, maxLength);
                    }
                }
                // An empty fit leaves value as "" and dirtyFlag true, so the caption counts as
                // valid with nothing in it.
                if (!TextUtils.isEmpty(text)) {
                    String filteredText = text;
                    if (!s.toString().equals(filteredText)) {
                        // The fitted text is a prefix of the input, so the rest is the overflow:
                        // "hday" in the example above, which sets dirtyFlag false.
                        String textRemain = s.toString().substring(text.length());
                        tag.dirtyFlag = textRemain.length() > 0 ? false : true;

                        // Keep an emoji that was cut in two on the fitting side.
                        if (DeviceUtils.isEmojiString(String.valueOf(new char[]{text.charAt(text.length() - 1), textRemain.charAt(0)}))) {
                            // The fitting part's last character and the overflow's first are
                            // tested together. If they form one emoji, that character moves to the
                            // fitting side, and dirtyFlag becomes true only if no overflow
                            // remains.
                            text = text + textRemain.charAt(0);
                            if (textRemain.length() >= 1) {
                                textRemain = textRemain.substring(1);
                            }
                            tag.dirtyFlag = textRemain.length() == 0;
                        }

                        tag.value = text;
                        tag.text = textRemain;
                    } else {
                        // Text that fits by length can still overflow a multi-line slot when
                        // measured, and that also marks the caption invalid.
                        if (captionStyle.isMultiLine() && layoutResult != null && layoutResult.overflow) {
                            tag.dirtyFlag = false;
                        } else {
                            tag.dirtyFlag = true;
                        }
                        tag.value = s.toString();
                    }
                }
            } else {
                // Clearing the field is valid and sends empty text to the preview.
                tag.dirtyFlag = true;

                tag.value = "";

                tag.text = "";
            }


            // Every foreground span is removed once an earlier pass has created one, so the colors
            // are redrawn from scratch on each change.
            if (blackSpan != null) {
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if (errorSpan != null) {
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if (blackSpan == null) {
                blackSpan = new ForegroundColorSpan(Color.BLACK);
            } else if (blackSpan.getForegroundColor() != Color.BLACK) {
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
                blackSpan = new ForegroundColorSpan(Color.BLACK);
            }
            // Black covers the fitting part and the error color covers the overflow. For "Happy
            // birthday" with value "Happy birt", that is 0–10 black and 10–14 error.
            s.setSpan(blackSpan, 0, tag.value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!tag.dirtyFlag) {
                if (errorSpan == null) {
                    errorSpan = new ForegroundColorSpan(getResources().getColor(AppResources.Colors.caption_error));
                }
                s.setSpan(errorSpan, tag.value.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The row's background switches to the caption_error color resource while overflow
                // exists and back to caption_normal once it is gone.
                View shadow = (View) editText.getParent();
                shadow.setBackgroundResource(AppResources.Colors.caption_error);
            } else {
                View shadow = (View) editText.getParent();
                shadow.setBackgroundResource(AppResources.Colors.caption_normal);
            }
            // The preview receives only the fitting value, together with the measurement, which
            // may be null.
            pcuCaption.setCaptionText(tag.value, layoutResult);
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Per-caption state shared by the watcher, the menu callbacks and saveCaptions. dirtyFlag true
     * means the caption fits, and false blocks Done. fontName receives the menu's alignment value
     * and is saved through setAlign.
     */
    public static class CaptionTag {
        String key;
        String value;
        /**
         * Overflow text that did not fit; value holds the fitting part.
         */
        String text; // Remain text.
        FontStyle style;
        String color;
        String fontName;
        boolean dirtyFlag = true;

        public CaptionTag() {
            reset();
        }

        /**
         * key, style, color and fontName survive a reset, so menu choices persist across edits.
         */
        public void reset() {
            dirtyFlag = true;
            // init or reset value for tag.
            this.text = "";
            this.value = "";
        }
    }

    /**
     * Removes emoji and then illegal characters. If the region-based check still finds characters
     * to remove and the family is not Arial, the slot font is applied, the caption is switched to
     * Arial and the fragment is marked dirty.
     */
    private String filterCaptionText(EditText editText, String text, DynamicCaption caption, MaskSlot captionStyle) {
        String filterText = DeviceUtils.removeEmoji(text);
        if (!TextUtils.isEmpty(filterText)) {
            filterText = DeviceUtils.removeIllegalCharactor(filterText);
        }
        String fontFamily = caption.getFontFamily();
        if (!TextUtils.isEmpty(filterText) &&
                containsEmoji(filterText) &&
                !fontFamily.equalsIgnoreCase(MugCaption.FontFamily.Arial.getValue())
                ) {
            if (captionStyle != null) {
                final Typeface typeface = FontCache.getInstance().getTypeface(captionStyle.font);
                editText.setTypeface(typeface);
            }
            try {
                caption.setFontFamily(MugCaption.FontFamily.Arial.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Marking dirty makes the switch to Arial reach the saved caption.
            setDirty(true);
        }

        return filterText;
    }
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    /**
     * Falls back to the slot's default font when the caption's family has no template entry. The
     * result may still be null.
     */
    private FontStyle resolveFontStyle(MaskSlot field, DynamicCaption caption) {
        FontStyle cdnFontStyle = DynamicTemplateManager.getInstance().getTemplateItem(caption.getFontFamily());
        if (cdnFontStyle != null) {
            return cdnFontStyle;
        }
        else {
            return DynamicTemplateManager.getInstance().getTemplateItem(field.defaultFont);
        }
    }

    /**
     * Writes every watcher's tag into its caption and marks each caption edited. Only tag.value,
     * the fitting part, is stored as text.
     */
    private void saveCaptions() {
        if (!dirty) {
            return;
        }
        try {
            for (CaptionWatcher watcher : watchers.values()) {
                CaptionTag tag = (CaptionTag) watcher.editText.getTag();
                if (watcher.pcuCaption != null) {
                    DynamicCaption caption = watcher.pcuCaption.dynamicCaption;
                    if (caption != null) {
                        if (tag != null) {
                            caption.setEdited(true);
                            caption.setText(tag.value);

                            if (!TextUtils.isEmpty(tag.fontName)) {
                                caption.setAlign(tag.fontName);
                            }

                            // A non-empty tag.color triggers the save, but the stored color is the
                            // caption view's current text color, not tag.color itself.
                            // getCurrentColor also sets tag.color, so just querying the menu's
                            // color causes a color save.
                            if (!TextUtils.isEmpty(tag.color)) {
                                final TextTouchView textTouchView = watcher.pcuCaption.getCaptionView();
                                if (textTouchView != null) {
                                    try {
                                        caption.setColor(DeviceUtils.hexStringForColor(textTouchView.getCurrentTextColor()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (tag.style != null) {
                                caption.setFontFamily(tag.style.getFontName());
                                caption.setFont(tag.style.getUrl());
                            }
                            dynamicItem.updateCaption(caption);
                        }
                    }
                }
            }

            // Reached only after every caption saves. A JSONException skips the rest and leaves
            // dirty true for a retry.
            setDirty(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first caption still overflowing shows one dialog and stops the scan.
     */
    private boolean hasInvalidCaption() {
        boolean hasError = false;
        for (CaptionWatcher watcher : watchers.values()) {
            CaptionTag tag = (CaptionTag)watcher.editText.getTag();
            if (tag != null) {
                if (!tag.dirtyFlag) {
                    //Invalid caption
                    showInvalidDialog();
                    hasError = true;
                    break;
                }
            }
        }

        return hasError;
    }
    private void showInvalidDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.StringIds.invalid_caption_title)
                .setMessage(AppResources.StringIds.invalid_caption_message)
                .setPositiveButton(AppResources.StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
    /**
     * The menu is created once and reused, so its color list is fixed at first creation. Fonts and
     * the tab delay are applied again on each show.
     */
    public void showCaptionMenu() {
        if (captionMenuManager != null) {
            captionMenuManager.hideMenu(false);
        }

        if (captionMenuManager == null) {
            int[] colors = DynamicTemplateManager.getInstance().getCaptionColors();
            DynamicLayout dynamicLayout = DynamicTemplateManager.getInstance().findLayerItem(dynamicItem.getProductId(), dynamicItem.getLayoutId());
            DynamicLayoutBackground background = dynamicLayout.getBackground(dynamicItem.getBackgroundId());
            if (background != null) {
                // A background that lists its own hex colors replaces the template's caption
                // colors. A null list of colors becomes an empty array.
                if (background.colors != null && background.colors.size() > 0) {
                    colors = new int[background.colors.size()];
                    for (int i = 0; i < background.colors.size(); i ++) {
                        colors[i] = DeviceUtils.colorWithHexString(background.colors.get(i));
                    }
                }
            }
            if (colors == null) {
                colors = new int[0];
            }
            CaptionMenuCallbacks menuCallbacks = new MenuCallbackImpl();
            captionMenuManager = new WDCaptionMenuManager(getActivity(), colors, menuCallbacks, true, false, false, false);
        }
        int tabDelay = 50;
        captionMenuManager.setTabAnimDelayMillis(tabDelay);
        captionMenuManager.setFonts(DynamicTemplateManager.getInstance().getTemplateItems().toArray(new FontStyle[0]));
        captionMenuManager.showMenu(getActivity(), false, null);
    }

    /**
     * Each change goes to currentWatcher's caption and marks the fragment dirty. With no current
     * watcher, only dirty is set.
     */
    private class MenuCallbackImpl implements CaptionMenuCallbacks {
        @Override
        public void showKeyboard() {
            if (getActivity() != null) {
                DeviceUtils.showSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            }
        }

        /**
         * Stores the font on the tag for fitting and saving, and updates the preview and the
         * editor's size and typeface.
         */
        @Override
        public void onFontChanged(FontStyle fontStyle, FontStyle loadedFontStyle) {
            if (currentWatcher != null) {
                currentWatcher.tag.style = fontStyle;
                if (currentWatcher.pcuCaption != null) {
                    currentWatcher.pcuCaption.setCaptionFont(fontStyle);
                }
                if (currentWatcher.editText != null) {
                    setTextSizeFromFont(currentWatcher.editText, fontStyle);
                    Typeface typeface = fontStyle.getTypeface();
                    currentWatcher.editText.setTypeface(typeface);

                    // Setting the same text again runs afterTextChanged (and the input filter), so
                    // the caption is re-fitted with the new font.
                    if (!TextUtils.isEmpty(currentWatcher.editText.getText())) {
                        currentWatcher.editText.setText(currentWatcher.editText.getText());
                        currentWatcher.editText.setSelection(currentWatcher.editText.getText().length());
                    }
                }
            }

            setDirty(true);
        }

        /**
         * Updates the preview right away. saveCaptions later reads the color back from the caption
         * view.
         */
        @Override
        public void onColorChanged(String rgbColor) {
            if (currentWatcher != null) {
                currentWatcher.tag.color = rgbColor;
                if (currentWatcher.pcuCaption != null) {
                    currentWatcher.pcuCaption.setCaptionColor(ColorUtils.colorWithHexString(rgbColor));
                }
            }

            setDirty(true);
        }

        @Override
        public void onEffectChanged(MDBaseCaption.TextSize fontSize) {

        }

        /**
         * The alignment value goes into tag.fontName, which saveCaptions passes to setAlign.
         */
        @Override
        public void onAlignChanged(MDBaseCaption.TextAlign align) {
            if (currentWatcher != null) {
                currentWatcher.tag.fontName = align.getValue();
                if (currentWatcher.pcuCaption != null) {
                    currentWatcher.pcuCaption.setCaptionAlign(align);
                }
                if (currentWatcher.editText != null) {
                    setCaptionAlign(currentWatcher.editText, align);
                }
            }

            setDirty(true);
        }

        @Override
        public void hideKeyboard() {
            //Hide soft keyboard
            StatusBarUtils.hideSoftKeyboard(getContext(), getView());
        }

        /**
         * Falls back from the caption's own color to the background's color, then to the caption
         * area's text color as hex. The result is stored on the current tag as well.
         */
        @Override
        public String getCurrentColor() {
            DynamicCaption dynamicCaption = dynamicItem.getCaption(currentCaptionKey);

            String color = dynamicCaption.getColor();
            if (TextUtils.isEmpty(color)) {
                DynamicLayout layout = DynamicTemplateManager.getInstance().findLayerItem(dynamicItem.getProductId(), dynamicItem.getLayoutId());
                DynamicLayoutBackground background = layout.getBackground(dynamicItem.getBackgroundId());
                if (background != null && !TextUtils.isEmpty(background.color)) {
                    color = background.color;
                } else {
                    color = DeviceUtils.hexStringForColor(layout.getCaptionArea(currentCaptionKey).textColor);
                }
            }

            if (currentWatcher != null) {
                currentWatcher.tag.color = color;
            }

            return color;
        }

        @Override
        public MDBaseCaption.TextSize getEffect() {
            return null;
        }

        @Override
        public MDBaseCaption.TextAlign getAlignment() {
            DynamicCaption dynamicCaption = dynamicItem.getCaption(currentCaptionKey);
            return dynamicCaption.getAlign();
        }

        /**
         * Returns null when the caption's family has no template entry.
         */
        @Override
        public FontStyle getFont() {
            DynamicCaption dynamicCaption = dynamicItem.getCaption(currentCaptionKey);
            FontStyle cdnFontFace = DynamicTemplateManager.getInstance().getTemplateItem(dynamicCaption.getFontFamily());

            return cdnFontFace;
        }

    }

    /**
     * The preview size is truncated to a whole number of sp: 18.7 becomes 18. A size of 0 or below
     * falls back to 20.
     */
    private void setTextSizeFromFont(EditText editText, FontStyle fontStyle) {
        int size = (int) fontStyle.getPreviewTextSize();
        if (size <= 0) {
            size = 20;
        }

        editText.setTextSize(size);
    }

}
