package com.alnoro.wrenda.commonlibrary.tools.text;

/**
 * Casing of button and title text: title case for the English regions, sentence case elsewhere.
 */
public class TextCasingUtils {

    /** Upper-cases the first letter of every word; the other letters are kept ("add photos" -> "Add Photos"). */
    public static String titleCaseConversion(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /** Upper-cases the first letter and lower-cases the rest ("Add Photos" -> "Add photos"). */
    public static String sentenceCasingConversion(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase();
    }
}
