package com.zalrolix.views.pcuview;

/**
 * Which edges of a dragged slot line up with the edges of the others.
 */
public class SlotAlignment {

    public static class BorderStyle {
        public boolean left;
        public boolean top;
        public boolean right;
        public boolean bottom;

        public void reset() {
            left = false;
            top = false;
            right = false;
            bottom = false;
        }
    }
}
