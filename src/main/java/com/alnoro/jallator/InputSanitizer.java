package com.alnoro.jallator;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filters for the text the user types into names and messages.
 */
public class InputSanitizer {

    /**
     * Drops '<' and '>' from typed or pasted text, so no markup reaches the server.
     */
    public static class AngleBracketFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c == '<' || c == '>') {
                    if (kept == null) {
                        kept = new StringBuilder(source.subSequence(start, i));
                    }
                } else if (kept != null) {
                    kept.append(c);
                }
            }
            return kept;
        }
    }
}
