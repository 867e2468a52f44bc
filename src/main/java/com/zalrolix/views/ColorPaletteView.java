/*
 * Draws 24 colour dots in 8 columns of 3 rows on its own canvas, with one TouchCircleView child as
 * the ring marking the picked dot. The constructor puts that ring on the given colour or hides it,
 * and onMeasure fixes the height to the rows of dots. On finger up, onTouchEvent turns the touch
 * point into a grid cell, moves the ring there, tells the listener and performs a click. Drawing,
 * preselection and touch all take dot centres from coordinateAt, so they agree on the grid.
 */
package com.zalrolix.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of colour dots to pick a colour from. A touch picks the nearest dot; the selection circle
 * moves onto it and the listener gets the dot's index and colour.
 */
public class ColorPaletteView extends FrameLayout {

    public interface OnColorPaletteClickListener {
        void onColorPaletteClick(int position, int color);
    }

    /** Centre of a colour dot in this view, in pixels. */
    public static class ColorDotCoordinate {
        private final float x;
        private final float y;

        public ColorDotCoordinate(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /** The ring that marks the picked dot, filled with the picked colour. */
    public static class TouchCircleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int innerColor = Color.WHITE;

        public TouchCircleView(Context context) {
            super(context);
        }

        public void setInnerCircleColor(int color) {
            innerColor = color;
            invalidate();
        }

        public int getInnerCircleColor() {
            return innerColor;
        }

        /** Centres the ring on (x, y). */
        public void setPosition(float x, float y) {
            setVisibility(VISIBLE);
            // Translation sets the ring's top-left corner, hence minus half the size; with
            // DOT_SIZE 64, a centre of (96, 32) gives (64, 0).
            setTranslationX(x - DOT_SIZE / 2f);
            setTranslationY(y - DOT_SIZE / 2f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A white disc of half the smaller side, then the picked colour at 70% of that radius,
            // leaving a white rim of 30%.
            float r = Math.min(getWidth(), getHeight()) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(r, r, r, paint);
            paint.setColor(innerColor);
            canvas.drawCircle(r, r, r * 0.7f, paint);
        }
    }

    /**
     * 32 dp in pixels from the system display density, e.g. 64 px at density 2; it is both the
     * cell size and the ring size.
     */
    static final int DOT_SIZE = (int) (32 * Resources.getSystem().getDisplayMetrics().density);
    private static final int COLUMNS = 8;
    private static final int[] COLORS = {
            0xFF1F1337, 0xFFFFFFFF, 0xFF9E9E9E, 0xFF000000, 0xFF795548, 0xFFF0EDD9, 0xFFA6C449, 0xFF607D8B,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722, 0xFFFFEB3B, 0xFF8BC34A, 0xFF00BCD4, 0xFF03A9F4, 0xFF673AB7, 0xFFFF80AB};

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<TouchCircleView> touchCircleViews = new ArrayList<TouchCircleView>();
    private OnColorPaletteClickListener listener;

    /** selectedColor -1 starts with no dot picked. */
    public ColorPaletteView(Context context, int selectedColor) {
        super(context);
        // FrameLayout skips onDraw unless this is cleared, and the dots are drawn there.
        setWillNotDraw(false);
        TouchCircleView circle = new TouchCircleView(context);
        circle.setLayoutParams(new LayoutParams(DOT_SIZE, DOT_SIZE));
        touchCircleViews.add(circle);
        addView(circle);
        // -1 is also the int of opaque white (0xFFFFFFFF), so passing white starts with no dot
        // picked too; a colour not in COLORS hides the ring as well.
        ColorDotCoordinate coordinate = selectedColor == -1 ? null : coordinateForColor(selectedColor);
        if (coordinate != null) {
            circle.setInnerCircleColor(selectedColor);
            circle.setPosition(coordinate.getX(), coordinate.getY());
        } else {
            circle.setVisibility(INVISIBLE);
        }
    }

    /** Height in pixels that shows every row of dots. */
    public static int getMinHeight() {
        // Rounds the row count up: (24 + 7) / 8 = 3 rows of DOT_SIZE each.
        return ((COLORS.length + COLUMNS - 1) / COLUMNS) * DOT_SIZE;
    }

    public void setOnColorPaletteClickListener(OnColorPaletteClickListener listener) {
        this.listener = listener;
    }

    public List<TouchCircleView> getTouchCircleViews() {
        return touchCircleViews;
    }

    /** Where the dot of this colour sits, or null for a colour that is not in the palette. */
    public ColorDotCoordinate coordinateForColor(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                return coordinateAt(i);
            }
        }
        return null;
    }

    public ColorDotCoordinate getFirstColorDotCoordinate() {
        return coordinateAt(0);
    }

    private ColorDotCoordinate coordinateAt(int index) {
        // Row-major cell centre: index 10 is column 2, row 1, so the centre is (2.5, 1.5) times
        // DOT_SIZE.
        return new ColorDotCoordinate((index % COLUMNS + 0.5f) * DOT_SIZE, (index / COLUMNS + 0.5f) * DOT_SIZE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent; height is forced to exactly the rows of dots.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getMinHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < COLORS.length; i++) {
            ColorDotCoordinate c = coordinateAt(i);
            dotPaint.setColor(COLORS[i]);
            canvas.drawCircle(c.getX(), c.getY(), DOT_SIZE * 0.35f, dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for the down event keeps later events coming to this view; only the up
        // event picks.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        // The cast truncates toward zero, so a point less than one cell left of or above the view
        // still counts as column or row 0. With DOT_SIZE 64, (150, 70) is column 2, row 1, index
        // 10.
        int column = (int) (event.getX() / DOT_SIZE);
        int row = (int) (event.getY() / DOT_SIZE);
        int index = row * COLUMNS + column;
        // The column test matters on its own: column 9 of row 0 would give index 9, a valid dot of
        // the next row.
        if (column < 0 || column >= COLUMNS || index < 0 || index >= COLORS.length) {
            return true;
        }
        ColorDotCoordinate c = coordinateAt(index);
        TouchCircleView circle = touchCircleViews.get(0);
        circle.setVisibility(VISIBLE);
        circle.setInnerCircleColor(COLORS[index]);
        circle.setPosition(c.getX(), c.getY());
        if (listener != null) {
            listener.onColorPaletteClick(index, COLORS[index]);
        }
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
