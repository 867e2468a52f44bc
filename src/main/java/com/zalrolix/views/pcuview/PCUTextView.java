/*
 * Builds and lays out one caption over a template slot, inside a frame of viewWidth by viewHeight
 * pixels. bindCaption is the entry point. It calls applyCaption to set up the caption model with
 * its pixel clip bounds and slot rect, then creates the TextTouchView, configures it and adds it
 * with layout params taken from the caption's geometry. Later setCaptionText calls fit the slot
 * rect inside the clip bounds again and copy the new size into the child's layout params.
 * viewWidth, viewHeight and slot must be set before bindCaption runs. In interactive mode, touch
 * phases fade a handle background in and out.
 */
package com.zalrolix.views.pcuview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout.CaptionLayoutResult;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;
import com.zalrolix.views.TextTouchView;

import org.json.JSONException;

public class PCUTextView extends FrameLayout {
    private static final String TAG = "PCUTextView";
    protected TextTouchView captionView;
    protected LinearLayout backgroundLayout;
    /**
     * The caption model this view lays out: after bindCaption it is the passed caption or a copy
     * of it, and the layout methods rewrite its clip bounds and slot rect.
     */
    public DynamicCaption dynamicCaption;
    /**
     * Template slot geometry, read for the normalized rect, letter spacing, padding scale and line
     * spacing.
     */
    public MaskSlot slot;
    /**
     * Pixel size of the whole frame; every normalized slot value is scaled by these, so they must
     * be set before bindCaption.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * One reusable runnable that fades the handle out, kept so the next touch phase can cancel a
     * hide that is still pending.
     */
    private Runnable hideRunnable;
    /**
     * When true, bindCaption enables touch on the caption and adds the fading handle, and
     * setCaptionListeners wires both listeners.
     */
    protected boolean interactive = false;


    public PCUTextView(Context context) {
        super(context);
    }

    public PCUTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PCUTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DynamicCaption getDynamicCaption() {
        return dynamicCaption;
    }

    public TextTouchView getCaptionView() {
        return captionView;
    }

    /**
     * Does nothing until bindCaption has created captionView. In interactive mode both listeners
     * must be non-null because they are called directly; otherwise only the click listener is
     * used, it may be null, and it always receives captionView.
     */
    public void setCaptionListeners(final TextTouchView.OnCaptionGestureListener clickListener, final TextTouchView.OnHapticListener boundsChangedListener) {
        if (captionView != null) {
            if (interactive) {
                captionView.setOnClickListener(v -> clickListener.onTap(v));
                captionView.setTouchBoundsListener(() -> boundsChangedListener.onHaptic());
            } else {
                captionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onTap(captionView);
                        }
                    }
                });
            }
        }
    }

    public void bindCaption(DynamicCaption caption, MaskSlot slot, String forSlot) {
        // slot is stored before applyCaption runs because applyCaption reads slot.normalizedRect.
        this.slot = slot;
        applyCaption(caption, forSlot);
        // textEmpty is true only when both the caption text and the slot's default text are empty.
        boolean textEmpty = TextUtils.isEmpty(caption.getText()) && TextUtils.isEmpty(slot.defaultText);
        // With no target slot and nothing to show, no child views are created and captionView
        // stays null, so the null-guarded setters below do nothing.
        if (TextUtils.isEmpty(forSlot) && textEmpty) return;
        // The handle covers the whole clip bounds, the area the caption can occupy; it is hidden
        // straight after creation and only toggleControls shows it.
        if (interactive && dynamicCaption != null && dynamicCaption.getClipBounds() != null) {
            backgroundLayout = new LinearLayout(getContext());
            backgroundLayout.setClickable(false);
            backgroundLayout.setBackgroundResource(R.drawable.caption_handle);
            addView(backgroundLayout, getCaptionMaxRectLayoutParams());
        }
        captionView = new TextTouchView(getContext());
        if (interactive) {
            if (backgroundLayout != null) {
                backgroundLayout.setVisibility(View.GONE);
            }
            captionView.enableTouch();
            captionView.setLimitOutOfBounds(true);
            bindTouchActions();
        }
        // When a target slot is named, the caption itself gets a rounded background.
        if (!TextUtils.isEmpty(forSlot)) {
            captionView.setBackgroundResource(R.drawable.round_bg);
        }
        // Runs before addView and the layout-param getters, so getTouchTextParams queries a
        // captionView that already holds the caption, slot and font.
        configureCaptionView();

        // Without a target slot the caption uses the measured touch-text layout; with one it uses
        // the padded geometry or the raw slot rect, depending on textEmpty.
        addView(captionView, TextUtils.isEmpty(forSlot) ? getTouchTextParams() : getCaptionLayoutParams(textEmpty));
        captionView.setTextColor(ColorUtils.colorWithHexString(caption.getColor()));
        setCaptionAlign(caption.getAlignment());
        captionView.refreshText();

        captionView.setRotation(dynamicCaption.getSlotRotation());
        // Slot letter spacing is rescaled by viewHeight over the current text size. For example,
        // spacing 0.02, viewHeight 1000 and text size 40 give 0.02*1000/40 = 0.5. The nonzero
        // text-size check prevents a division by zero, and the result replaces the font spacing
        // set in configureCaptionView.
        if (slot.letterSpacing != 0 && captionView.getTextSize() != 0) {
            float wdLetterSpace = slot.letterSpacing * (float)viewHeight / captionView.getTextSize();
            captionView.setMyLetterSpacing(wdLetterSpace);
        }
        //如果是重新编辑过的就把textView里面的值，保存进来
        if (caption.isLocalEdited() && !TextUtils.isEmpty(captionView.getText()) && !captionView.getText().toString().equalsIgnoreCase(caption.getText())) {
            // The condition above compares ignoring case, so text that differs only in letter case
            // is not written back. The write goes to the passed caption, which is a different
            // object from dynamicCaption when applyCaption made a copy.
            try {
                caption.setText(captionView.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A copy is taken only when forSlot names this caption's own slot. In that case the layout
     * changes below go to the copy and leave the passed caption untouched; otherwise they are
     * written straight into it.
     */
    private void applyCaption(DynamicCaption caption, String forSlot) {
        if (!TextUtils.isEmpty(forSlot) && caption.getSlot().equals(forSlot)) {
            dynamicCaption = caption.copy();
        } else {
            dynamicCaption = caption;
        }

        // Resets the caption's frame to 0,0 to viewWidth,viewHeight before the padding, clip
        // bounds and slot rect below are worked out.
        dynamicCaption.setBaseRect(new RectF(0, 0, viewWidth, viewHeight));
        FontStyle tplFont = DynamicTemplateManager.getInstance().getTemplateItem(dynamicCaption.getFont());
        if (tplFont != null) {
            // A positive font padding scale sets the padding from one text block's height, e.g. a
            // 60 px block with scale 0.25 gives 15 px; otherwise the padding is 10 dp. With no
            // template font the padding is left as it was.
            if (tplFont.getPaddingScale() > 0) {
                float blockH = dynamicCaption.getTextBlockHeight();
                int padding = (int) (blockH * tplFont.getPaddingScale());
                dynamicCaption.setPadding(padding);
            } else {
                dynamicCaption.setPadding(StorageUtils.dipToPixels(10));
            }
        }

        // Clip bounds are the slot's normalized rect scaled to the frame; for example, x 0.1 and
        // width 0.5 on a 1000 px wide view give left 100 and right 600.
        if (slot.normalizedRect != null) {
            float rx = viewWidth * slot.normalizedRect.x,
                    ry = viewHeight * slot.normalizedRect.y;

            dynamicCaption.setClipBounds(new RectF(rx, ry,
                    rx + viewWidth * slot.normalizedRect.width,
                    ry + viewHeight * slot.normalizedRect.height));
        } else {
            // Without a normalized rect, the default area leaves 12% margins left and right and
            // 22% top and bottom.
            dynamicCaption.setClipBounds(new RectF(viewWidth * 0.12f, viewHeight * 0.22f, viewWidth * 0.88f, viewHeight * 0.78f));
        }
        // A clip area narrower than four default paddings gets a quarter of a default padding as
        // its horizontal padding.
        if (dynamicCaption.getClipBounds().width() < MDMultiBaseCaption.defaultPadding * 4) {
            try {
                dynamicCaption.setHorizonPadding(MDMultiBaseCaption.defaultPadding * 0.25f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 标准化startX、startY后，重置baseRect后，需要手动refView rect
        dynamicCaption.setSlotRect(new RectF(dynamicCaption.getSlotOriginPx().x, dynamicCaption.getSlotOriginPx().y,
                dynamicCaption.getSlotOriginPx().x + dynamicCaption.getSlotSizePx().x,
                dynamicCaption.getSlotOriginPx().y + dynamicCaption.getSlotSizePx().y), false);
    }

    /**
     * Places a child exactly over the clip bounds, as offsets from the frame's top-left;
     * fractional pixels are truncated.
     */
    protected FrameLayout.LayoutParams getCaptionMaxRectLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) dynamicCaption.getClipBounds().width(),
                (int) dynamicCaption.getClipBounds().height());
        lp.leftMargin = (int) dynamicCaption.getClipBounds().left;
        lp.topMargin = (int) dynamicCaption.getClipBounds().top;
        return lp;
    }

    /**
     * Caps the view at the clip size and copies the model's padding, line height, slot height and
     * line breaks into it. When the template has no font for this caption, the font is null and
     * line spacing and letter spacing are zero.
     */
    private void configureCaptionView() {
        if (dynamicCaption != null && dynamicCaption.getClipBounds() != null) {
            captionView.setMaxWidth((int) dynamicCaption.getClipBounds().width());
            captionView.setMaxHeight((int) dynamicCaption.getClipBounds().height());
        }
        captionView.setEditCaption(dynamicCaption);
        captionView.setSlot(slot);
        captionView.setTextSlotPadding(dynamicCaption.getHorizonPadding());
        captionView.setLineHeight(dynamicCaption.getTextBlockHeight());
        captionView.setSlotHeight(dynamicCaption.getBaseHeightPx());
        captionView.setLineBreaks(dynamicCaption.getLineBreaks());
        FontStyle tplFont = DynamicTemplateManager.getInstance().getTemplateItem(dynamicCaption.getFont());
        if (tplFont != null) {
            captionView.setWdFont(tplFont);
            captionView.setFontLineSpace(tplFont.getLineHeightScale());
            captionView.setMyLetterSpacing(tplFont.getLetterSpacing());
        } else {
            captionView.setWdFont(null);
            captionView.setFontLineSpace(0);
            captionView.setMyLetterSpacing(0);
        }
    }

    /**
     * The slot rect is worked out from the measured text only while the recalculated flag is
     * unset; once the flag is set, later calls just read the padded geometry.
     */
    protected FrameLayout.LayoutParams getTouchTextParams() {
        if (!dynamicCaption.isTextSlotRecalculated()) {
            CaptionLayoutResult res = captionView.getDefaultCaptionWidth();
            if (res != null) {
                float w = res.width, h = dynamicCaption.getSlotSizePx().y, startX = dynamicCaption.getSlotOriginPx().x,
                        startY = dynamicCaption.getSlotOriginPx().y, flexH;
                if (dynamicCaption.getSlotRect() != null && !dynamicCaption.getSlotRect().isEmpty()) {
                    // Horizontal start follows the alignment inside the existing slot rect: CENTER
                    // with centerX 500 and width 200 gives 400, and RIGHT with right 700 gives
                    // 500.
                    switch (dynamicCaption.getAlignment()) {
                        case CENTER:
                            startX = Math.round(dynamicCaption.getSlotRect().centerX() - w / 2);
                            break;
                        case RIGHT:
                            startX = Math.round(dynamicCaption.getSlotRect().right - w);
                            break;
                        case LEFT:
                            startX = Math.round(dynamicCaption.getSlotRect().left);
                            break;
                        default:
                            break;
                    }
                    // Height shrinks to the base height times paddingScale on each side plus the
                    // text's extra height, but only when that is more than 4 px below the slot
                    // height; for example, base 20, scale 0.5 and extra 60 give 80, which is used
                    // when h is 100.
                    flexH = dynamicCaption.getBaseHeightPx() * slot.paddingScale * 2 + res.extraHeight;
                    if (flexH < (h - 4)) {
                        h = flexH;
                    }
                }
                // flexHeight是根据文字行数在UX规范定义的contentView大小上往上加的高度
                // 这里需要重置下slotRect的宽高, 并且标记已经处理（setSlotRect的第二个参数）
                dynamicCaption.setSlotRect(new RectF(startX, startY, startX + w, startY + h), true);
                try {
                    dynamicCaption.setTextSlotRecalculated(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Size and position come from the caption's padded geometry, read after any slot rect
        // update above.
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(dynamicCaption.getPaddedSize().x, dynamicCaption.getPaddedSize().y);
        lp.leftMargin = dynamicCaption.getPaddedOrigin().x;
        lp.topMargin = dynamicCaption.getPaddedOrigin().y;
        return lp;
    }

    /**
     * Uses the padded geometry when there is text or the caption was edited locally; an empty,
     * unedited caption gets the raw slot origin and size, truncated to ints.
     */
    protected FrameLayout.LayoutParams getCaptionLayoutParams(boolean textEmpty) {
        FrameLayout.LayoutParams lp;
        //没有重新编辑过之后，直接使用DynamicCaption.refRect 初始化位置大小。
        if (!textEmpty || dynamicCaption.isLocalEdited()) {
            lp = new FrameLayout.LayoutParams(dynamicCaption.getPaddedSize().x, dynamicCaption.getPaddedSize().y);
            lp.leftMargin = dynamicCaption.getPaddedOrigin().x;
            lp.topMargin = dynamicCaption.getPaddedOrigin().y;
        } else {
            lp = new FrameLayout.LayoutParams((int) dynamicCaption.getSlotSizePx().x, (int) dynamicCaption.getSlotSizePx().y);
            lp.leftMargin = (int) dynamicCaption.getSlotOriginPx().x;
            lp.topMargin = (int) dynamicCaption.getSlotOriginPx().y;
        }
        return lp;
    }

    /**
     * Any alignment other than LEFT or RIGHT, CENTER included, maps to the third value.
     * captionView must already exist; bindCaption creates it before calling this.
     */
    public void setCaptionAlign(MDBaseCaption.TextAlign alignment) {
        // alignment flags understood by TextTouchView.setTextAlign
        int alignType;
        switch (alignment) {
            case LEFT:
                alignType = 257;
                break;
            case RIGHT:
                alignType = 272;
                break;
            default:
                alignType = 4352;
                break;
        }
        captionView.setTextAlign(alignType);
    }

    public void setCaptionColor(int color) {
        if (captionView != null) {
            captionView.setTextColor(color);
        }
    }

    /**
     * fontStyle must be non-null. The font goes to the view, and the caption padding is recomputed
     * with the same rule as in applyCaption.
     */
    public void setCaptionFont(FontStyle fontStyle) {
        if (captionView == null) {
            return;
        }
        captionView.setWdFont(fontStyle);
        captionView.setFontLineSpace(fontStyle.getLineHeightScale());
        captionView.setMyLetterSpacing(fontStyle.getLetterSpacing());
        if (fontStyle.getPaddingScale() > 0) {
            float blockH = dynamicCaption.getTextBlockHeight();
            int padding = (int) (blockH * fontStyle.getPaddingScale());
            dynamicCaption.setPadding(padding);
        } else {
            dynamicCaption.setPadding(StorageUtils.dipToPixels(10));
        }
    }

    /**
     * Called after the text changes. It applies the measured result, fits the slot rect inside the
     * clip bounds again, and sets the recalculated flag so getTouchTextParams won't measure again.
     */
    public void setCaptionText(String text, CaptionLayoutResult res) {
        if (captionView != null) {
            // A result size of zero or less keeps the current text size.
            if (res != null && res.textSize > 0) {
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.textSize);
            }
            if (res != null) {
                captionView.setLineBreaks(res.lineBreaks);
                dynamicCaption.setLineBreaks(res.lineBreaks);
            }
            captionView.setText(text);
            // Without clip bounds there is nothing to fit against, so the text changes but the
            // geometry and the recalculated flag stay as they were.
            if (dynamicCaption == null || dynamicCaption.getClipBounds() == null) {
                return;
            }
            float padding = dynamicCaption.getHorizonPadding();
            // With no result the wrap width is 0; in the non-fixed, non-overflowing path that
            // becomes a 40 px box.
            adjustHorizontal(padding, res != null ? res.width : 0, res != null && res.fixedWidth);
            // The vertical fit needs a line count, so it runs only for multi-line text with a
            // result.
            if (captionView.isMultiLine() && res != null) {
                adjustVertical(res.lineCount, res.forceResize);
            }
            try {
                dynamicCaption.setTextSlotRecalculated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fits the slot rect's left and right inside the clip bounds, shrunk by the padding on each
     * side. It then copies the padded width and left into captionView's existing FrameLayout
     * params and leaves top and height as they are.
     */
    private void adjustHorizontal(float padding, float wrapWidth, boolean fixedWidth) {
        float clipL = dynamicCaption.getClipBounds().left + padding, clipR = dynamicCaption.getClipBounds().right - padding;
        RectF sbs = dynamicCaption.getSlotRect();
        // 这里分2种情况，兼容fixedWidth和非fixedWidth的模板
        // 非fixed模板会让外框大小根据文字内容实时调整，fixed需要跟随UX规范走，两种情况在横向上ajust方向上需要区别处理
        if (slot.isFixedWidth()) {
            // For fixed-width slots the caller's flag is replaced: the centred path is taken only
            // when the text fills the inner clip width.
            fixedWidth = wrapWidth >= (dynamicCaption.getClipBounds().width() - padding * 2);
        }
        if (fixedWidth) {
            // 1. 不能超过clipRect的bounds
            // 2. 尽量保持原来的 box 宽度和 x轴局中
            float offsetX = ((dynamicCaption.getClipBounds().width() - wrapWidth) / 2) - padding;
            offsetX = offsetX < 0 ? 0 : offsetX;
            clipR = clipR - offsetX;
            sbs.left = clipL + offsetX;
            sbs.right = Math.min(sbs.left + wrapWidth, clipR);
            dynamicCaption.setSlotRect(sbs, true);
            LayoutParams lp = (LayoutParams) captionView.getLayoutParams();
            lp.width = dynamicCaption.getPaddedSize().x;
            lp.leftMargin = dynamicCaption.getPaddedOrigin().x;
            captionView.setLayoutParams(lp);
            return;
        }

        // 1. 横向超过clipRect，先向左，再向右进行偏移
        // 2. 宽度根据文字长度调整
        float W = dynamicCaption.getSlotOriginPx().x + wrapWidth,
                overflow = W - clipR, cx = sbs.centerX();
        // W is where the text would end if it started at the slot origin, and overflow is how far
        // that runs past the inner right edge. If the room left of the origin can't absorb the
        // overflow, the rect fills the inner clip width. Otherwise it is centred on its old
        // centre, capped at the right edge and kept from going below x = 0.
        if (overflow > 0) {
            if (dynamicCaption.getSlotOriginPx().x - clipL < overflow) {
                sbs.left = clipL;
                sbs.right = clipR;
            } else {
                sbs.right = Math.min(cx + wrapWidth / 2, clipR);
                sbs.left = sbs.right - wrapWidth;
                if (sbs.left < 0) {
                    sbs.left = 0;
                    sbs.right = sbs.left + wrapWidth;
                }
            }
        } else {
            if (wrapWidth != 0 && sbs.left == W) return;
            // Empty text still gets a 40 px box, centred on the old centre but not left of the
            // inner clip edge; a centre of 300 gives 280 to 320.
            if (wrapWidth == 0) {
                wrapWidth = 40;
            }
            sbs.left = Math.max(cx - wrapWidth / 2, clipL);
            sbs.right = sbs.left + wrapWidth;
        }
        // Only the width and left margin reach the view; adjustVertical handles the height.
        dynamicCaption.setSlotRect(sbs, true);
        LayoutParams lp = (LayoutParams) captionView.getLayoutParams();
        lp.width = dynamicCaption.getPaddedSize().x;
        lp.leftMargin = dynamicCaption.getPaddedOrigin().x;
        captionView.setLayoutParams(lp);
    }

    /**
     * Do the vertical adjustment
     * like {@link #adjustHorizontal(float, float, boolean)}, we also need to deal with 2 cases in UX spec.
     */
    private void adjustVertical(int lineCount, boolean forceResize) {
        // flexHeight is padding above and below, plus every line, plus the gaps between lines. For
        // example, base 20, paddingScale 0.5, three 40 px lines and space factor 0.25 give 20 +
        // 120 + 0.25*40*2 = 160.
        float itemH = dynamicCaption.getTextBlockHeight(), spaceFactor = captionView.getFontLineSpace() + slot.lineSpacingFactor,
                spaceBlockH = spaceFactor * itemH * (lineCount - 1),
                flexHeight = dynamicCaption.getBaseHeightPx() * slot.paddingScale * 2 + lineCount * itemH + spaceBlockH;
        // overflow is how far a slot kept at its origin would reach past the clip bottom.
        float bottom = dynamicCaption.getSlotOriginPx().y + flexHeight, overflow = bottom - dynamicCaption.getClipBounds().bottom;
        RectF sbs = dynamicCaption.getSlotRect();
        // if template's caption is not wrapped, but resized, we should change the wrap height if wrapped height is small than need.
        if (sbs.height() >= flexHeight && forceResize) {
            return;
        }
        float sy = sbs.centerY();
        // The rule mirrors the horizontal one. If the space above the origin can't absorb the
        // overflow, the rect fills the clip height; otherwise it is centred on the old centre and
        // capped at the clip bottom. With no overflow it is centred with its top kept inside the
        // clip.
        if (overflow > 0) {
            if (dynamicCaption.getSlotOriginPx().y - dynamicCaption.getClipBounds().top < overflow) {
                // 安排为满
                sbs.top = dynamicCaption.getClipBounds().top;
                sbs.bottom = dynamicCaption.getClipBounds().bottom;
            } else {
                sbs.bottom = Math.min(sy + flexHeight / 2, dynamicCaption.getClipBounds().bottom);
                sbs.top = sbs.bottom - flexHeight;
            }
        } else {
            sbs.top = Math.max(sy - flexHeight / 2, dynamicCaption.getClipBounds().top);
            sbs.bottom = sbs.top + flexHeight;
        }
        dynamicCaption.setSlotRect(sbs, true);
        // Only the height and top margin change, mirroring adjustHorizontal.
        LayoutParams lp = (LayoutParams) captionView.getLayoutParams();
        lp.height = dynamicCaption.getPaddedSize().y;
        lp.topMargin = dynamicCaption.getPaddedOrigin().y;
        captionView.setLayoutParams(lp);
    }

    /**
     * Every touch phase calls the same toggle, so the outcome depends on the handle's visibility
     * at that moment, not on which phase fired.
     */
    private void bindTouchActions() {
        captionView.setTouchActionListener(new TextTouchView.TouchActionListener() {
            @Override
            public void onTouchStart() {
                toggleControls();
            }

            @Override
            public void onTouchEnd() {
                toggleControls();
            }

            @Override
            public void onTouchCancel() {
                toggleControls();
            }
        });
    }

    /**
     * A pending hide is cancelled first, so only one countdown runs at a time. A visible handle
     * just restarts the 500 ms hide. A hidden one is made visible and faded in over 100 ms, and
     * the hide is scheduled when the fade ends. With no handle, nothing happens.
     */
    private void toggleControls() {
        if (backgroundLayout == null) return;
        if (hideRunnable != null) {
            removeCallbacks(hideRunnable);
        }
        if (backgroundLayout.getVisibility() == View.VISIBLE) {
            scheduleHide();
        } else {
            backgroundLayout.setVisibility(View.VISIBLE);
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(backgroundLayout, "alpha", 0f, 1f);
            fadeAnim.setDuration(100L);
            fadeAnim.setInterpolator(new LinearInterpolator());
            fadeAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scheduleHide();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            fadeAnim.start();
        }
    }

    /**
     * The same runnable is reused, so removeCallbacks in toggleControls can cancel it.
     */
    private void scheduleHide() {
        if (hideRunnable == null) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    hideControls();
                }
            };
        }
        postDelayed(hideRunnable, 500L);
    }

    /**
     * Fades over 100 ms and sets GONE only at the end. A touch during the fade still sees VISIBLE,
     * only schedules another hide, and the handle still ends up gone.
     */
    private void hideControls() {
        if (backgroundLayout.getVisibility() == View.GONE) return;
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(backgroundLayout, "alpha", 1f, 0f);
        fadeAnim.setDuration(100L);
        fadeAnim.setInterpolator(new LinearInterpolator());
        fadeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                backgroundLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeAnim.start();
    }

}
