/*
 * Robolectric tests of CaptionLayout with auto-fit on, using one fixed sample text at font size
 * 20. Each case sets the box width to a multiple of the measured width of "hello world", picks a
 * box height and a line limit, and calls layout(). It then checks the CaptionLayoutResult: the
 * text kept, the final size, the line count and the character offsets where lines break.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The caption layout of the tile editor: line breaks, auto-fit, and cutting what does not fit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptionLayoutTest {

    private static final String TEXT = "hello world again and again";

    /**
     * The Paint measures at the same size 20 the layout starts from, so a multiplier of 1 gives a
     * box exactly as wide as "hello world". The 27-character text must then wrap, with the line
     * limit passed straight into the MaskSlot.
     */
    private static CaptionLayout layout(float boxWidthInTexts, float boxHeight, int maxLines) {
        CaptionLayout l = new CaptionLayout();
        l.text = TEXT;
        l.fontSize = 20;
        Paint p = new Paint();
        p.setTextSize(20);
        float width = p.measureText("hello world") * boxWidthInTexts;
        l.bounds = new RectF(0, 0, width, boxHeight);
        l.config = new MaskSlot();
        l.config.maxLines = maxLines;
        l.autoFit = true;
        return l;
    }

    @Test
    public void textBreaksAtSpacesAndShrinksToFitTheBoxHeight() {
        // A height of 1000 leaves room for every line, so auto-fit keeps the starting size. The
        // limit of 0 still yields several lines here.
        CaptionLayout.CaptionLayoutResult roomy = layout(1, 1000, 0).layout();
        assertTrue(roomy.fits);
        assertEquals(TEXT, roomy.text);
        assertEquals(20f, roomy.textSize, 0.01f);
        assertTrue(roomy.lineCount >= 2);
        // Breaks are character offsets where the next line starts, one fewer than the lines. Each
        // follows a space, so no word is split.
        assertEquals(roomy.lineCount - 1, roomy.lineBreaks.size());
        for (int at : roomy.lineBreaks) {
            assertEquals(' ', TEXT.charAt(at - 1));
        }

        // Too low for the lines at size 20: the whole text stays, in a smaller font.
        float height = roomy.lineCount * 20f - 5f;
        // The height is 5 less than lineCount × 20 (three lines give 55), so the lines no longer
        // fit at size 20. The last check treats one line as one text size high, with half a pixel
        // for rounding.
        CaptionLayout.CaptionLayoutResult shrunk = layout(1, height, 0).layout();
        assertTrue(shrunk.fits);
        assertEquals(TEXT, shrunk.text);
        assertTrue(shrunk.textSize < 20f);
        assertTrue(shrunk.lineCount * shrunk.textSize <= height + 0.5f);
    }

    @Test
    public void aLineLimitCutsTheOverflowOffTheEnd() {
        // One line allowed in a tall box: fits stays true and fixedMaxHeight is set, but the text
        // is cut to a strict prefix rather than shrunk.
        CaptionLayout.CaptionLayoutResult cut = layout(1, 1000, 1).layout();
        assertTrue(cut.fits);
        assertEquals(1, cut.lineCount);
        assertTrue(cut.fixedMaxHeight);
        assertTrue(TEXT.startsWith(cut.text));
        assertFalse(TEXT.equals(cut.text));
    }
}
