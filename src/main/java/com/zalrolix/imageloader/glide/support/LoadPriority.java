/*
 * Maps the loader's priorities onto Glide's one to one, with null falling back to NORMAL.
 */
package com.zalrolix.imageloader.glide.support;

import com.bumptech.glide.Priority;

/** Priority of an image load, handed to Glide. */
public enum LoadPriority {
    LOW, NORMAL, HIGH, IMMEDIATE;

    public static Priority toGlidePriority(LoadPriority priority) {
        if (priority == null) {
            return Priority.NORMAL;
        }
        switch (priority) {
            case LOW:
                return Priority.LOW;
            case HIGH:
                return Priority.HIGH;
            case IMMEDIATE:
                return Priority.IMMEDIATE;
            // Only NORMAL gets here, since the other three have their own cases.
            default:
                return Priority.NORMAL;
        }
    }
}
