/*
 * Styles the RadioButton children of a RadioGroup as one segmented control: the first, middle and
 * last children get end-specific background shapes for the group's orientation, a lone child gets
 * a default shape, and each gets tinted state colors. Styling runs after inflation and again
 * whenever the tint changes; children added later need another updateChildren call.
 */
package com.alnoro.jallator.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.zalrolix.fptiles.ww.R;

/** <br>
 * 
 * 分段样式的RadioGroup, 为内部的每个RadioButton设置背景和文字颜色<br>
 * 
 */
public class SegmentedGroup extends RadioGroup {
  /**
   * 选中时的文字颜色
   */
  private int checkedColor = Color.WHITE;
  /**
   * Defaults to the primary_color resource; used for unchecked text, the checked fill and the
   * unchecked border.
   */
  private int tintColor;
  private Resources resources;
  /**
   * One density-independent pixel in screen pixels, e.g. 2 on a 2.0 density screen; it is both the
   * border width and the overlap between segments.
   */
  private int strokeWidth;

  public SegmentedGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.resources = getResources();
    this.tintColor = resources.getColor(R.color.primary_color);
    this.strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    updateChildren();
  }

  public void setTintColor(final int tintColor) {
    this.tintColor = tintColor;
    updateChildren();
  }

  public void updateChildren() {
    int count = super.getChildCount();
    if (count > 1) {
      // left radio button in horizontal orientation and top radio button in
      // vertical orientation
      final View firstChild = getChildAt(0);
      // Each non-last child gets replacement LayoutParams with a negative right (horizontal) or
      // bottom (vertical) margin of one stroke width, so its border overlaps the next child's and
      // the seam shows one line; copying only width, height and weight drops other margins, and
      // the last child keeps its own params.
      LayoutParams firstChildLayoutParams = (LayoutParams) firstChild.getLayoutParams();
      LayoutParams firstChildLayoutParamsNew = new LayoutParams(firstChildLayoutParams.width, firstChildLayoutParams.height, firstChildLayoutParams.weight);
      if (getOrientation() == HORIZONTAL) {
        firstChildLayoutParamsNew.setMargins(0, 0, -strokeWidth, 0);
      } else {
        firstChildLayoutParamsNew.setMargins(0, 0, 0, -strokeWidth);
      }
      firstChild.setLayoutParams(firstChildLayoutParamsNew);
      if (getOrientation() == HORIZONTAL) {
        styleButton(getChildAt(0), R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
      } else {
        styleButton(getChildAt(0), R.drawable.radio_checked_top, R.drawable.radio_unchecked_top);
      }
      // middle radio buttons
      for (int i = 1; i < count - 1; i++) {
        if (getOrientation() == HORIZONTAL) {
          styleButton(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);
        } else {
          styleButton(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle_vertical);
        }
        View child = getChildAt(i);
        LayoutParams childLayoutParams = (LayoutParams) child.getLayoutParams();
        LayoutParams childLayoutParamsNew = new LayoutParams(childLayoutParams.width, childLayoutParams.height, childLayoutParams.weight);
        if (getOrientation() == HORIZONTAL) {
          childLayoutParamsNew.setMargins(0, 0, -strokeWidth, 0);
        } else {
          childLayoutParamsNew.setMargins(0, 0, 0, -strokeWidth);
        }
        child.setLayoutParams(childLayoutParamsNew);
      }
      // right radio button in horizontal orientation and lower radio button
      // in vertical orientation
      if (getOrientation() == HORIZONTAL) {
        styleButton(getChildAt(count - 1), R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);
      } else {
        styleButton(getChildAt(count - 1), R.drawable.radio_checked_bottom, R.drawable.radio_unchecked_bottom);
      }
    } else if (count == 1) {
      // one radio button
      styleButton(getChildAt(0), R.drawable.radio_checked_default, R.drawable.radio_unchecked_default);
    }
  }

  private void styleButton(final View button, final int checkedResId, final int uncheckedResId) {
    // ColorStateList takes the first matching state set, so a pressed button is gray whether
    // checked or not; otherwise unchecked text uses the tint and checked text uses checkedColor.
    int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked },
        new int[] { -android.R.attr.state_pressed, android.R.attr.state_checked } };
    int[] colors = new int[] { Color.GRAY, tintColor, checkedColor };
    ColorStateList colorStateList = new ColorStateList(states, colors);
    ((Button) button).setTextColor(colorStateList);
    // mutate gives these drawables their own state, so recoloring them leaves other users of the
    // same resource unchanged. Both resources must be GradientDrawable shapes and the view must be
    // a Button, or the casts throw.
    Drawable checked = resources.getDrawable(checkedResId).mutate();
    Drawable unchecked = resources.getDrawable(uncheckedResId).mutate();
    ((GradientDrawable) checked).setColor(tintColor);
    ((GradientDrawable) unchecked).setStroke(strokeWidth, tintColor);
    // setting drawable states
    StateListDrawable stateListDrawable = new StateListDrawable();
    stateListDrawable.addState(new int[] { -android.R.attr.state_checked }, unchecked);
    stateListDrawable.addState(new int[] { android.R.attr.state_checked }, checked);
    // setBackground exists only from API 16; older versions need setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= 16) {
      button.setBackground(stateListDrawable);
    } else {
      button.setBackgroundDrawable(stateListDrawable);
    }
  }
}
