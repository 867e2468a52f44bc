/*
 * Plain float pair with public, mutable fields; toString gives "3.0x4.0" for width 3 and height 4.
 */
package com.alnoro.wrenda.commonlibrary.model;

/**
 * A mutable width and height in floats.
 */
public class SizeF {
    public float width;
    public float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
