package com.zalrolix.views.pcuview;

/**
 * Which edges of a dragged slot line up with the edges of the others; the same flags SlotRenderer
 * draws with.
 */
public class SlotAlignment {

    public static class BorderStyle extends SlotRenderer.BorderStyle {
    }
}
