/*
 * Accepts a context and a message and does nothing with them.
 */
package com.alnoro.jallator.push;

import android.content.Context;

public final class MessageDisplay {
    public static void displayMessage(Context context, String message) {
    }
}
