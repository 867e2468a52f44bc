package com.alnoro.jallator.workflow.pages.upsell;

import android.graphics.Point;
import android.graphics.RectF;

/**
 * Puzzle geometry of the puzzle welcome screen (FullScreenImageActivity), in stage units: the stage is the puzzle
 * frame as UpsellTemplate draws it (portrait, landscape) with no insets; the six loose pieces are squares of a sixth
 * of the landscape stage's width, cut from a 3 x 2 grid around its centre.
 */
public class PuzzleLayout {
    public static final RectF[] stageRects = UpsellTemplate.puzzleBounds;
    public static final float[] stageWidthInsets = {0, 0, 0};
    public static final float[] stageHeightInsets = {0, 0, 0};
    public static final Point pieceSize = new Point(193, 193);
    /** Each piece's offset from the centred first piece. */
    public static final Point[] piecePositions = {
            new Point(-386, -193), new Point(0, -193), new Point(386, -193),
            new Point(-386, 193), new Point(0, 193), new Point(386, 193)};
}
