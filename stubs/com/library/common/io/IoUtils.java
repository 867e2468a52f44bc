// Stand-in for the unpublished com.library.common.io.IoUtils (only closeSilently is called, by the legacy GoogleAPIProvider).
package com.library.common.io;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private IoUtils() {
    }

    /** Closes c, if any, and ignores a failure to close. */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
