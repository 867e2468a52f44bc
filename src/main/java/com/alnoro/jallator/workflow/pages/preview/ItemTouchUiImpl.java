/*
 * Renders a dragged RecyclerView item by moving its view by the drag offset, through two
 * ItemTouchUIUtil strategies. The base strategy only sets the translation and resets it. The
 * subclass also lifts the view while the drag is active. On the first active draw it saves the
 * view's elevation in a view tag and raises the view above its siblings. clearView restores the
 * saved value and clears the tag, so it must follow each drag for the elevation to come back.
 */
package com.alnoro.jallator.workflow.pages.preview;

import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fptiles.ww.R;

/**
 * Implementations of {@link ItemTouchUIUtil} that move the dragged view by translation.
 */
class ItemTouchUiImpl {

  /**
   * Moves the dragged view by translating it and resets the translation when cleared.
   */
  static class DefaultImpl implements ItemTouchUIUtil {

    @Override
    public void clearView(View view) {
      // Both axes go back to zero so the view returns to its laid-out position and keeps no
      // leftover drag offset.
      view.setTranslationX(0f);
      view.setTranslationY(0f);
    }

    @Override
    public void onSelected(View view) {
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
      // The drag offset is used directly as the translation, so the view follows the finger
      // relative to where it was laid out.
      view.setTranslationX(dX);
      view.setTranslationY(dY);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
    }
  }

  /**
   * While the view is active, raises its elevation above all other children of the
   * RecyclerView and restores the previous elevation when cleared.
   */
  static class LollipopImpl extends DefaultImpl {

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
      if (isCurrentlyActive) {
        Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
        // The tag is null only on the first active frame of a drag. Later frames skip this block,
        // so the saved value stays the pre-drag elevation. For example, with siblings at 2f and 4f
        // the dragged view goes to 5f.
        if (originalElevation == null) {
          originalElevation = ViewCompat.getElevation(view);
          ViewCompat.setElevation(view, 1f + getMaxElevation(recyclerView, view));
          view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
        }
      }
      super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Returns the highest elevation among the current children, leaving out the dragged view, or 0
     * when there is no other child.
     */
    private float getMaxElevation(RecyclerView recyclerView, View itemView) {
      float max = 0;
      final int childCount = recyclerView.getChildCount();
      for (int i = 0; i < childCount; i++) {
        final View child = recyclerView.getChildAt(i);
        if (child == itemView) {
          continue;
        }
        final float elevation = ViewCompat.getElevation(child);
        if (elevation > max) {
          max = elevation;
        }
      }
      return max;
    }

    @Override
    public void clearView(View view) {
      final Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
      // Only a Float tag is restored, which is what onDraw stores. The tag is then cleared so the
      // next drag records a fresh elevation.
      if (tag != null && tag instanceof Float) {
        ViewCompat.setElevation(view, (Float) tag);
      }
      view.setTag(R.id.item_touch_helper_previous_elevation, null);
      super.clearView(view);
    }
  }

}
