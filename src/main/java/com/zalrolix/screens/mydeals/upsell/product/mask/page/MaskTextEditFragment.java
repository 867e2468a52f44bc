/*
 * Provides the text-editing screen for a mask product's caption: the user types into an EditText
 * while a live McMaskView preview and a caption style menu sit beside it. Once the container is
 * laid out, onCreateView sizes and attaches the preview, binds the saved caption into the editor,
 * shows the keyboard, installs a keyboard-detecting layout listener, builds the menu and turns the
 * activity's next button into Done. Each inserted chunk of text passes through CaptionInputFilter,
 * then CaptionTextWatcher fits it to the slot, records the accepted part in a CaptionTag stored as
 * the editor's tag, colours any overflow and pushes the accepted part to the preview. Menu
 * callbacks write font, colour and alignment into that same tag and set the changed flag, and
 * confirmEdit either blocks with a dialog when the tag is invalid or copies the tag into the
 * caption and returns to the design screen. setTemplateId must run before the view is bound,
 * because maskItem is only assigned there.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.page;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.zalrolix.common.FontCache;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseEditTextFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuCallbacks;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuManager;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuTabView;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout.CaptionLayoutResult;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskPalette;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaptionManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The fragment is reused across hide and show: onCreateView does the one-time setup, and
 * onHiddenChanged re-binds the caption and menu on every show and detaches the text watcher on
 * every hide.
 */
public class MaskTextEditFragment extends MDBaseEditTextFragment {
    private View rootView;

    private ScrollView scrollView;
    private FrameLayout captionContainer;
    private McMaskView maskView;
    private LinearLayout bottomLayout;
    /**
     * Snapshot of the singleton MaskCaptionManager item taken in setTemplateId; bindCaption,
     * sanitizeInput and the menu getters read its template slot and caption.
     */
    private MaskItem maskItem;
    private WDCaptionMenuManager menuManager;
    private Button actionButton;
    private EditText captionEditor;
    /**
     * Kept so registerLayoutListener can remove the previous listener before adding a new one, and
     * so releaseResources can remove it; without this, every show would stack another listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Pixel distance used for auto-scrolling, computed lazily by updateScrollOffset; 0 or less
     * means it has not been computed yet. Scrolls target 45 percent of it.
     */
    private int scrollOffset = 0;
    private String templateId;

    /**
     * Its tag is the same CaptionTag object set as the editor's tag, so the menu callbacks,
     * saveCaption and needsConfirm all share one record.
     */
    private CaptionTextWatcher textWatcher;
    /**
     * Gate for saveCaption; set by menu callbacks, by sanitizeInput when it forces the Arial font,
     * and by confirmEdit, and reset to false on each show.
     */
    private boolean changed = false;

    /**
     * Written by the global layout listener and read by adjustBottomMargin to pick its delay and
     * to decide whether it must scroll itself.
     */
    private boolean keyboardVisible = false;
    /**
     * Last menu tab index that adjustBottomMargin recorded; a non-zero value makes later non-zero
     * tabs skip the margin change.
     */
    private int menuTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            // On show, the changed flag is reset and the preview and editor are re-bound from the
            // current singleton item; the focus, listener and menu steps are posted so they run
            // after this callback returns.
            if (!hidden) {
                setChanged(false);
                refreshMask();
                bindCaption();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        focusEditor(captionEditor);

                        registerLayoutListener();

                        setupMenu();

                        actionButton.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                // On hide, the watcher is detached and dropped; bindCaption creates a fresh one on
                // the next show.
                if(textWatcher != null){
                    captionEditor.removeTextChangedListener(textWatcher);
                    textWatcher = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.LayoutIds.fragment_mask_text_edit, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        bindViews();

        // Posting defers the setup until the container has gone through layout, so attachMaskView
        // reads its real width and height instead of zero.
        captionContainer.post(new Runnable() {
            @Override
            public void run() {

                // The preview must be attached first, because bindCaption reads the caption from
                // maskView.getMaskCaption().
                attachMaskView(captionContainer);

                bindCaption();

                focusEditor(captionEditor);

                registerLayoutListener();

                setupMenu();

                // setupDoneButton is called only here; on later shows onHiddenChanged just makes
                // the already-wired button visible again.
                setupDoneButton();
            }
        });
        return rootView;
    }

    private void bindViews() {
        captionContainer = (FrameLayout) rootView.findViewById(AppResources.Ids.caption_container);
        bottomLayout = (LinearLayout) rootView.findViewById(AppResources.Ids.bottom_layout);
        captionEditor = (EditText)rootView.findViewById(AppResources.Ids.caption_editor);
        scrollView = (ScrollView) rootView.findViewById(AppResources.Ids.scroll_view);
        // The preview view is created in code rather than inflated, and attachMaskView adds it to
        // the layout later.
        maskView = new McMaskView(getActivity());
    }

    /**
     * Casts the host to MDUpsellTemplateActivity, so the fragment only works inside that activity;
     * the design screen is shown for the same templateId.
     */
    public void finishEditing() {
        menuManager.hideMenu(false);
        ((MDUpsellTemplateActivity) getActivity()).showDesignFragment(templateId);
    }

    /**
     * Sequence for Done: stop if the tag is invalid (a dialog is shown instead), otherwise hide
     * the keyboard, mark the item edited, force a save, and leave the screen.
     */
    private void confirmEdit() {
        if (needsConfirm()) {
            return;
        }

        DeviceUtils.hideSoftKeyboard(getContext(), getView());
        maskItem.setEdited(true);

        // Forcing changed to true makes saveCaption write the typed text even when no menu option
        // was touched.
        setChanged(true);
        saveCaption();
        finishEditing();
    }

    /**
     * Reuses the activity's shared next button: relabels it Done and replaces its click listener,
     * so a tap runs confirmEdit on this fragment.
     */
    private void setupDoneButton() {
        actionButton = ((MDUpsellTemplateActivity) getActivity()).getNextButton();
        actionButton.setText(AppResources.StringIds.done);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEdit();
            }
        });

        ((MDUpsellTemplateActivity)getActivity()).getNextButton().setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
    }

    private void focusEditor(EditText editText) {
        editText.setFocusable(true);
        editText.requestFocus();
        DeviceUtils.showSoftKeyboard(getActivity(), editText);
    }

    /**
     * Detects the soft keyboard by comparing the root view's height with the visible window frame.
     * Example: a root of 2000 px and a visible frame 1200 px tall give a difference of 800 px,
     * which exceeds the 100 dp threshold, so the keyboard counts as shown and the view scrolls.
     */
    private void registerLayoutListener() {
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                int minDiff = StorageUtils.dipToPixels(100); // the keyboard counts as shown once the visible frame shrinks by more than this

                if (heightDiff > minDiff) {
                    // The offset is computed on first use because it needs the container's
                    // laid-out height. Example: topRatio 0.6 and a 1000 px container give an
                    // offset of 600, so the scroll goes to 270 px.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scrollOffset <= 0) {
                                updateScrollOffset();
                            }
                            scrollView.smoothScrollTo(0, (int) (0.45f * scrollOffset));
                        }
                    });
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Uses only the first slot of the template. If the template has no slots the offset stays 0
     * and scrolls go to the top; any exception, such as a missing template, is printed and
     * ignored.
     */
    private void updateScrollOffset() {
        try {
            MaskTemplate template = MaskTemplateRepository.getMaskTemplate(templateId);
            ArrayList<MaskSlot> slots = template.getSlots();
            if (slots != null && slots.size() > 0) {
                MaskSlot slot = slots.get(0);
                scrollOffset = (int) (slot.topRatio * captionContainer.getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the preview in edit mode, sizes it to the largest centered square that fits, and adds
     * it to the mask container; when no template is found for templateId, nothing is added or
     * bound.
     */
    private void attachMaskView(ViewGroup containerView){
        maskView.editMode = true;
        RelativeLayout maskContainer = (RelativeLayout)containerView.findViewById(AppResources.Ids.mask_container);
        // The container's own layout params are modified in place and their size copied into the
        // preview's maskWidth and maskHeight.
        FrameLayout.LayoutParams params = fitSquareParams(containerView.getWidth(), containerView.getHeight(), maskContainer);

        MaskTemplate maskTemplate = MaskTemplateRepository.getMaskTemplate(templateId);
        if(maskTemplate != null) {
            maskContainer.removeAllViews();
            maskView.maskWidth = params.width;
            maskView.maskHeight = params.height;
            maskContainer.addView(maskView);

            refreshMask();
        }
    }

    /**
     * The side is the smaller of the two dimensions. Example: a 1080 x 1400 container gives a 1080
     * x 1080 square centered in it. The cast requires the container's parent to be a FrameLayout.
     */
    private FrameLayout.LayoutParams fitSquareParams(int width, int height, ViewGroup container){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = Math.min(height, width);
        layoutParams.height = layoutParams.width;
        return layoutParams;
    }

    /**
     * Rebinds the preview with the template image and the current singleton item; called when the
     * preview is attached and on every show.
     */
    private void refreshMask(){
        if(maskView != null){
            MaskTemplate maskTemplate = MaskTemplateRepository.getMaskTemplate(templateId);
            maskView.bindTemplate(maskTemplate.getMaskImage(), MaskCaptionManager.getInstance().getMaskItem(), maskTemplate);
        }
    }

    /**
     * The item is read from the singleton here, so a later change of the singleton's item is seen
     * only after setTemplateId is called again.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        this.maskItem = MaskCaptionManager.getInstance().getMaskItem();
    }

    /**
     * Base-class cleanup hook: removes the layout listener and detaches the text watcher if both
     * it and the editor exist.
     */
    @Override
    protected void releaseResources(){
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if(textWatcher!=null && captionEditor!= null){
            captionEditor.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
    }

    /**
     * The editor is cleared and reset to 20 sp first so nothing from an earlier bind remains; when
     * the preview has no caption it returns here, leaving an empty editor with no watcher or
     * filter attached by this method.
     */
    private void bindCaption(){
        captionEditor.setText("");
        captionEditor.setTextSize(20);

        MaskCaption caption  = maskView.getMaskCaption();
        if (caption == null) return;

        setAlignment(captionEditor, caption.getTextAlign());

        // Any earlier watcher is detached so the setText calls below do not run it and only one
        // watcher stays attached.
        if (textWatcher != null) {
            captionEditor.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }

        MaskSlot slot = maskItem.getMaskTemplate().getCaptionSlot();

        // Multi-line slots get a fixed 100 dp editor and the Next action; single-line slots get
        // the Done action, which the editor action listener below maps to confirmEdit.
        if (slot.isMultiLine()) {
            captionEditor.setSingleLine(false);
            captionEditor.setHorizontallyScrolling(false);
            captionEditor.getLayoutParams().height = StorageUtils.dipToPixels(100);
            captionEditor.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
            captionEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            captionEditor.setSingleLine();
            captionEditor.setHorizontallyScrolling(true);
            captionEditor.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            captionEditor.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
            captionEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        // When the repository does not know the caption's font, the editor falls back to the
        // slot's font family and keeps the 20 sp size; otherwise it uses the font's typeface and
        // preview size.
        FontStyle font = MaskTemplateRepository.getFont(caption.getFontName());
        if (font == null) {
            String fontFamily = slot.fontFamily;
            captionEditor.setTypeface(FontCache.getInstance().getTypeface(fontFamily));
        } else{
            applyFontSize(font);
            captionEditor.setTypeface(font.getTypeface());
        }

        // Saved text is shown when the caption was edited or has text; otherwise the slot
        // placeholder is shown, and selectCaptionText selects it so the first keystroke replaces
        // it.
        if(caption.isEdited() || !TextUtils.isEmpty(caption.getText())){
            captionEditor.setText(caption.getText());
        }

        else{
            captionEditor.setText(slot.placeholder);
        }

        captionEditor.setTextColor(Color.BLACK);
        captionEditor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap whose X lies within twice the right drawable's width of the editor's
                    // right edge clears the text. Other taps open menu tab 0.
                    if (event.getX() >= (captionEditor.getWidth() - (captionEditor.getCompoundDrawables()[2].getBounds().width() * 2))) {
                        captionEditor.setText("");
                        return true;
                    } else {
                        if (MaskTextEditFragment.this.menuManager != null) {
                            MaskTextEditFragment.this.menuManager.selectTab(null, 0);
                        }
                    }
                }
                // Taps that do not clear the text return false, so the EditText still handles them
                // normally, for example by placing the cursor.
                return false;
            }
        });

        // Only the Done action confirms; Next from multi-line slots falls through, and returning
        // false keeps the default action handling.
        captionEditor.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                MaskTextEditFragment.this.confirmEdit();
            }
            return false;
        });

        selectCaptionText(slot.placeholder, caption);

        // The watcher is attached after every setText above, so it first runs on the user's next
        // edit; its constructor takes the current editor text as the initial accepted text.
        textWatcher = new CaptionTextWatcher(captionEditor, caption, slot);
        captionEditor.addTextChangedListener(textWatcher);
        // setFilters replaces the editor's whole filter array with this single filter.
        captionEditor.setFilters(new InputFilter[]{  new CaptionInputFilter() });

        // Storing the tag on the editor lets saveCaption and needsConfirm read it through getTag.
        captionEditor.setTag(textWatcher.tag);
    }

    private void setAlignment(EditText textView, MDBaseCaption.TextAlign align) {
        textView.setGravity(MDBaseCaption.TextAlign.getGravity(align));
    }

    /**
     * Selects all text when the caption is unedited and either its saved text or the editor's text
     * equals the placeholder; otherwise the cursor goes to the end. Example: with placeholder
     * "Your text" and an unedited caption showing it, the whole text is selected.
     */
    private void selectCaptionText(String placeholder, MaskCaption caption){
        if (!caption.isEdited() && ((caption.getText() != null && caption.getText().equals(placeholder))
                || captionEditor.getText() != null && placeholder != null && placeholder.equals(captionEditor.getText()+"")))
            captionEditor.selectAll();
        else
            captionEditor.setSelection(captionEditor.getText().length());
    }

    /**
     * Reports true when DeviceUtils.removeIllegalCharactorEmoji, given the RegionUtils.isPL()
     * flag, changes the string; null or empty input counts as clean.
     */
    private boolean hasIllegalChars(String input) {
        if (TextUtils.isEmpty(input)) {
            return false;
        }
        String filtered = DeviceUtils.removeIllegalCharactorEmoji(input, RegionUtils.isPL());
        return filtered != null && !filtered.equals(input);
    }

    // drops right-to-left characters and right-to-left embedding/override marks
    private String stripBidiControls(String input) {
        // Null or empty input maps to an empty string, never null, and so does input whose
        // characters are all dropped.
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i ++) {
            char c = input.charAt(i);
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
     * Runs for every chunk the filter sees: removes emoji, then illegal characters, and returns
     * the result. If the cleaned text still fails hasIllegalChars and the caption font is not
     * Arial, it switches the editor to the slot's font family, renames the caption font to Arial
     * and marks the edit as changed.
     */
    private String sanitizeInput(String input) {
        String f = DeviceUtils.removeEmoji(input);
        if (!TextUtils.isEmpty(f)) {
            f = DeviceUtils.removeIllegalCharactor(f);
        }
        MaskCaption caption = maskItem.getCaption();
        String fontName = caption.getFontName();
        if (!TextUtils.isEmpty(f) && hasIllegalChars(f) &&
                !fontName.equalsIgnoreCase(MugCaption.FontFamily.Arial.getName())) {
            MaskSlot slot = maskItem.getMaskTemplate().getCaptionSlot();
            captionEditor.setTypeface(FontCache.getInstance().getTypeface(slot.fontFamily));
            // A failure to set the font name is printed and ignored, but the editor typeface has
            // already been switched and changed is still set.
            try {
                caption.setFontName(MugCaption.FontFamily.Arial.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setChanged(true);
        }
        return f;
    }

    public void setChanged(boolean changed){
        this.changed = changed;
    }

    /**
     * Tries the caption's font name, then the slot's font name; the result is null when the
     * repository knows neither.
     */
    private FontStyle resolveFont(MaskSlot mugSlot, MaskCaption caption) {
        FontStyle font = MaskTemplateRepository.getFont(caption.getFontName());
        if (font == null) {
            font = MaskTemplateRepository.getFont(mugSlot.fontName);
        }
        return font;
    }

    /**
     * Writes only when changed is true. Accepted text is always copied, while alignment, colour
     * and font are copied only if a menu callback set them on the tag. A JSONException skips the
     * reset, so changed stays true and the next call tries again.
     */
    private void saveCaption() {
        if (changed) {
            try {
                CaptionTag tag = (CaptionTag) captionEditor.getTag();

                MaskCaption maskCaption  = maskView.getMaskCaption();

                if(maskCaption != null && tag != null){
                    maskCaption.setEdited(true);
                    maskCaption.setText(tag.acceptedText);
                    if(!TextUtils.isEmpty(tag.alignment))
                        maskCaption.setAlign(tag.alignment);
                    if(!TextUtils.isEmpty(tag.color))
                        maskCaption.setColor(tag.color);
                    if(tag.font != null){
                        maskCaption.setFontName(tag.font.getName());
                        maskCaption.setFont(tag.font.getUrl());
                    }

                    maskItem.setCaption(maskCaption);
                }
                changed = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when the edit must not be confirmed: the tag is invalid, meaning text overflows
     * the slot, and the dialog has been shown.
     */
    private boolean needsConfirm() {
        CaptionTag tag = (CaptionTag) captionEditor.getTag();
        if(tag != null){
            //if the caption contains invalid text, show a modal dialog
            if(!tag.valid){
                showDiscardDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * The OK button only dismisses the dialog; the text is left as it is so the user can shorten
     * it.
     */
    private void showDiscardDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.StringIds.invalid_caption_title)
                .setMessage(AppResources.StringIds.invalid_caption_message)
                .setPositiveButton(AppResources.StringIds.ok,
                        (dialog, which) -> dismissDialog(dialog, which)).create();
        // AlertDialog buttons exist only once the dialog is shown, so the positive button's colour
        // is set in the show listener.
        alertDialog.setOnShowListener(dialog -> MaskTextEditFragment.this.styleDialogButton(alertDialog, dialog));
        alertDialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void styleDialogButton(AlertDialog dialog, DialogInterface d) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.Colors.dialog_button));
    }

    /**
     * The manager is built once: palette colours from the current item override the repository's
     * template colours, and a null colour list becomes an empty array. Fonts, the layout listener
     * and showMenu are applied again on every call.
     */
    public void setupMenu() {
        if (menuManager != null) {
            menuManager.hideMenu(false);
        }
        if (menuManager == null) {
            int[] colors = MaskTemplateRepository.getTemplateColors();
            MaskItem item = MaskCaptionManager.getInstance().getMaskItem();
            MaskPalette palette = item.getPalette();
            if (palette != null) {
                ArrayList<String> paletteColors= palette.colors;
                if (paletteColors != null && paletteColors.size() > 0) {
                    // Example: a palette with two hex strings produces a two-entry int array, each
                    // entry parsed by DeviceUtils.colorWithHexString.
                    colors = new int[paletteColors.size()];
                    for (int i = 0; i < paletteColors.size(); ++i) {
                        colors[i] = DeviceUtils.colorWithHexString(paletteColors.get(i));
                    }
                }
            }

            menuManager = new WDCaptionMenuManager(getActivity(), colors == null ? new int[0] : colors,
                    new CaptionMenuAdapter(), true, false, false, false);
        }

        menuManager.setTabAnimDelayMillis(50);

        menuManager.setFonts(MaskTemplateRepository.getFonts());
        menuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangedListener() {
            @Override
            public void onLayoutChanged(int newMenuIndex) {
                adjustBottomMargin(newMenuIndex);
            }
        });
        menuManager.showMenu(getActivity(), false, null);
    }

    /**
     * Tab 0 sets the bottom margin to 53 dp. Moving to another tab from tab 0 raises the layout
     * above the tab strip, panel and 15 dp, after 0 ms with the keyboard shown or 120 ms without
     * it. When the keyboard is hidden it also scrolls, because the layout listener scrolls only
     * while the keyboard is shown.
     */
    private void adjustBottomMargin(int tabIndex){
        if (tabIndex == 0) {
            bottomLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                    lp.bottomMargin = StorageUtils.dipToPixels(53);
                    bottomLayout.setLayoutParams(lp);
                }
            });
        } else{
                // Switching between two non-zero tabs keeps the raised margin and returns before
                // menuTab is updated.
                if(this.menuTab > 0) return;
            int delay = keyboardVisible ? 0 : 120;
            bottomLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                    layoutParams.bottomMargin = StorageUtils.dipToPixels(WDCaptionMenuTabView.tabHeight + WDCaptionMenuTabView.panelHeight + 15);
                    bottomLayout.setLayoutParams(layoutParams);
                    if (!keyboardVisible) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (scrollOffset <= 0) {
                                    updateScrollOffset();
                                }
                                scrollView.smoothScrollTo(0, (int) (0.45f * scrollOffset));
                            }
                        });
                    }
                }
            }, delay);

        }
        menuTab = tabIndex;
    }

    /**
     * The preview size is truncated to an int, and anything below 1 falls back to 20;
     * EditText.setTextSize with one argument uses sp. Example: a preview size of 0.5 becomes 0, so
     * 20 sp is used.
     */
    private void applyFontSize(FontStyle fontStyle) {
        int textSize = (int) fontStyle.getPreviewTextSize();
        if ((int) fontStyle.getPreviewTextSize() <= 0)
            textSize = 20;
        captionEditor.setTextSize(textSize);
    }

    /**
     * Applied to each inserted chunk. If sanitizeInput removed anything, the whole chunk is
     * rejected by returning an empty string, so one bad character drops the entire paste.
     * Otherwise, if right-to-left characters were stripped, the stripped text is inserted, and
     * null accepts the chunk unchanged.
     */
    private class CaptionInputFilter implements InputFilter{
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String src = source.subSequence(start, end).toString();
            String f = sanitizeInput(src);
            if (!src.equals(f)) { //if chars were removed, then return empty string
                return "";
            }
            String bidiFiltered = stripBidiControls(f);
            if (!f.equals(bidiFiltered)) {
                return bidiFiltered;
            }
            return null;
        }
    }

    /**
     * Bound to one caption and slot for the life of one bind; on each edit it fits the text, fills
     * the shared tag, colours the editor text and updates the preview.
     */
    class CaptionTextWatcher implements TextWatcher{

        CaptionTag tag = new CaptionTag();
        MaskSlot template;
        EditText editor ;
        MaskCaption caption;
        String lastCaption;
        private ForegroundColorSpan normalSpan;
        private ForegroundColorSpan alternateSpan;
        /**
         * Set after the placeholder has been removed once, so later text that still contains the
         * placeholder string is left alone; a new watcher, and so a fresh flag, is created on each
         * bind.
         */
        boolean skipNextChange = false;

        public CaptionTextWatcher(EditText editor_, MaskCaption caption_, MaskSlot template_){
            editor = editor_;
            caption = caption_;
            template = template_;
            tag.acceptedText = editor_.getText().toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String acceptedText = null;

            String currentText = s.toString();

            //remove the placeholder text once the user types next to it
            if (!caption.isEdited() &&
                    !TextUtils.isEmpty(template.placeholder) &&
                    s.toString().contains(template.placeholder) &&
                    !s.toString().equals(template.placeholder)) {
                if (!skipNextChange) {
                    currentText = s.toString().replace(template.placeholder, "");
                    editor.removeTextChangedListener(this);
                    editor.setText(currentText);
                    // s is switched to the editor's new Editable so the spans applied below land
                    // on the replaced text.
                    s = editor.getText();

                    editor.setSelection(currentText.length());
                    editor.addTextChangedListener(this);
                    skipNextChange = true;
                }
            }

            lastCaption = caption.getColor();

            CaptionLayoutResult result = null;
            if (!TextUtils.isEmpty(s.toString())) {

                // reset clears valid, remainder and acceptedText but keeps the font, colour and
                // alignment that the menu set on the tag.
                tag.reset();
                int maxLength = maskItem.getMaskTemplate().getCaptionSlot().maxLength;
                // The layout uses the font picked in the menu if there is one, else the caption's
                // or slot's font from resolveFont.
                if(maskView.getCaptionView() != null) {
                    result = maskView.getCaptionView().layoutCaption(caption, currentText,
                            tag.font != null ? tag.font : resolveFont(template, caption));
                }

                // A maxLength of -1 means no character limit, and the text fitted by the caption
                // layout is used instead. Example: maxLength 10 and 14 typed characters give 10
                // accepted characters and a 4-character remainder, so the tag is invalid.
                if (maxLength != -1) {
                    if (currentText.length() > maxLength) {
                        acceptedText = currentText.substring(0, maxLength);
                    } else {
                        acceptedText = currentText;
                    }
                } else if (result != null) {
                    acceptedText = result.fittedText;
                }

                // When nothing was accepted, for example no limit and no caption view, the tag
                // keeps its reset state: valid with empty accepted text.
                if (!TextUtils.isEmpty(acceptedText)) {
                    boolean isTruncated = !currentText.equals(acceptedText);
                    if (isTruncated) {
                        String truncatedRemainder = currentText.substring(acceptedText.length());
                        tag.valid = truncatedRemainder.length() <= 0;

                        // The last accepted char and the first cut char are tested as a pair; when
                        // they form an emoji, the cut char joins the accepted text and validity is
                        // recomputed from the shorter remainder.
                        char nextCh = truncatedRemainder.charAt(0);
                        String previousChar = String.valueOf(acceptedText.charAt(acceptedText.length() - 1));
                        String surrogates = String.valueOf(new char[] {previousChar.charAt(0), nextCh});
                        // keep a surrogate pair together when the cut falls inside it
                        if (DeviceUtils.isEmojiString(surrogates)) {
                            acceptedText += nextCh;
                            if (truncatedRemainder.length() >= 1) {
                                truncatedRemainder = truncatedRemainder.substring(1);
                            }
                            tag.valid = truncatedRemainder.length() <= 0;
                        }
                        tag.acceptedText = acceptedText;
                        tag.remainder = truncatedRemainder;
                    } else {
                        // Untruncated text can still be invalid when a multi-line slot's layout
                        // reports overflow.
                        if (template.isMultiLine() && result != null && result.overflow) {
                            tag.valid = false;
                        } else {
                            tag.valid = true;
                        }
                        tag.acceptedText = currentText;
                    }
                }
            } else {
                tag.valid = true;
                tag.acceptedText = "";
                tag.remainder = "";
            }

            // All ForegroundColorSpans are removed before spans are re-applied, so colour spans do
            // not pile up across edits.
            if (normalSpan != null) {
                ForegroundColorSpan[] spanSet = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spanSet) {
                    s.removeSpan(span);
                }
            }
            if (alternateSpan != null) {
                ForegroundColorSpan[] spanSet = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spanSet) {
                    s.removeSpan(span);
                }
            }

            if (normalSpan == null) {
                normalSpan = new ForegroundColorSpan(Color.BLACK);
            } else if(normalSpan.getForegroundColor() != Color.BLACK) { //color differs, create a new span
                ForegroundColorSpan[] spanSet = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spanSet) {
                    s.removeSpan(span);
                }
                normalSpan = new ForegroundColorSpan(Color.BLACK);
            }

            // The accepted part is drawn black and the rest in the overflow colour, with the
            // parent background to match. Example: 14 characters with 10 accepted give black over
            // 0 to 10 and the overflow colour over 10 to 14.
            s.setSpan(normalSpan, 0, tag.acceptedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!tag.valid) {
                if (alternateSpan == null) {
                    alternateSpan = new ForegroundColorSpan(getResources().getColor(AppResources.Colors.caption_overflow));
                }
                s.setSpan(alternateSpan, tag.acceptedText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((View)editor.getParent()).setBackgroundResource(AppResources.Colors.caption_overflow);
            } else {
                ((View)editor.getParent()).setBackgroundResource(AppResources.Colors.caption_background);
            }
            // Only the accepted text reaches the preview, never the remainder.
            maskView.updateCaptionText(tag.acceptedText, result);
        }
    }

    /**
     * Shared record of the current edit: the watcher fills valid, remainder and acceptedText; the
     * menu callbacks fill font, colour and alignment; saveCaption and needsConfirm read it.
     */
    public static class CaptionTag{
        /**
         * False blocks confirmation through needsConfirm.
         */
        boolean valid = true;
        String remainder;
        String acceptedText;
        /**
         * Null until a font is picked in the menu; saveCaption then copies its name and URL to the
         * caption.
         */
        FontStyle font;
        String color;
        String alignment;

        public CaptionTag(){
            reset();
        }

        public void reset(){
            valid = true;
            remainder = "";
            acceptedText = "";
        }
    }

    /**
     * Bridges the caption menu to this fragment: each change callback updates the preview, the
     * editor and the shared tag and sets changed, and the getters give the menu its starting state
     * from the item's caption.
     */
    private class CaptionMenuAdapter implements CaptionMenuCallbacks {

        @Override
        public void showKeyboard() {
            if(getActivity() != null) {
                DeviceUtils.showSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            }
        }

        @Override
        public void onFontChanged(FontStyle selectedFont, FontStyle lastSelectedFont) {
            maskView.setCaptionFont(selectedFont);
            captionEditor.setTypeface(selectedFont.getTypeface());
            applyFontSize(selectedFont);
            if(textWatcher != null){
                textWatcher.tag.font = selectedFont;
            }

            // Re-setting the editor's own text makes the watcher run again, this time with the new
            // font already stored in the tag, so fitting and overflow colouring are recomputed;
            // the cursor is then put back at the end.
            Editable preChange = captionEditor.getText();
            if(!TextUtils.isEmpty(preChange)){
                captionEditor.setText(captionEditor.getText());
                captionEditor.setSelection(preChange.length());
            }
            setChanged(true);
        }

        @Override
        public void onColorChanged(String color) {
            maskView.setCaptionColor(color);

            if(textWatcher != null){
                textWatcher.tag.color = color;
            }

            setChanged(true);
        }

        @Override
        public void onAlignChanged(MDBaseCaption.TextAlign align) {
            maskView.setCaptionAlign(align);

            setAlignment(captionEditor, align);
            if(textWatcher != null){
                textWatcher.tag.alignment = align.getValue();
            }
            setChanged(true);
        }

        @Override
        public void hideKeyboard() {
            DeviceUtils.hideSoftKeyboard(getContext(), getView());
        }

        /**
         * Falls back in order: the caption's colour, the palette's default colour, then the slot's
         * text colour converted to a hex string.
         */
        @Override
        public String getCurrentColor() {
            String color = maskItem.getCaption().getColor();
            if(!TextUtils.isEmpty(color))
                return color;

            MaskPalette palette = maskItem.getPalette();
            if (palette != null) {
                color = palette.defaultColor;
                if (!TextUtils.isEmpty(color)) {
                    return color;
                }
            }

            return DeviceUtils.hexStringForColor(maskItem.getMaskTemplate().getCaptionSlot().textColor);
        }

        @Override
        public MDBaseCaption.TextAlign getAlignment() {
            return maskItem.getCaption().getTextAlign();
        }

        /**
         * No text-size effect is offered, so this getter returns null and onEffectChanged does
         * nothing.
         */
        @Override
        public MDBaseCaption.TextSize getEffect() {
            return null;
        }

        @Override
        public FontStyle getFont() {
            MaskCaption caption = maskItem.getCaption();
            return MaskTemplateRepository.getFont(caption.getFontName());
        }

        @Override
        public void onEffectChanged(MDBaseCaption.TextSize effect) {

        }
    }

}
