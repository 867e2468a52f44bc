package com.jallator.shippingaddress.validation;

import java.util.HashMap;

/**
 * Lays out a card number by a named pattern: '9' takes the next digit, any other character is
 * inserted as is. Input beyond the pattern is dropped.
 */
public class CardFormatter {
    protected HashMap<String, String> patterns;

    public CardFormatter() {
        patterns = new HashMap<>();
        // American Express: 4-6-5
        patterns.put("ccFormatAM", "9999 999999 99999");
        // Other cards: groups of four, up to 19 digits
        patterns.put("ccFormatEU", "9999 9999 9999 9999 999");
    }

    /**
     * Spaces and other non-digits are removed first. An unknown pattern name returns the input
     * unchanged.
     */
    public String format(String number, String patternName) {
        String pattern = patterns.get(patternName);
        if (pattern == null || number == null) {
            return number;
        }
        String digits = number.replaceAll("[^0-9]", "");
        StringBuilder formatted = new StringBuilder();
        int digitIndex = 0;
        for (int i = 0; i < pattern.length() && digitIndex < digits.length(); i++) {
            char format = pattern.charAt(i);
            if (format == '9') {
                formatted.append(digits.charAt(digitIndex++));
            } else {
                formatted.append(format);
            }
        }
        return formatted.toString();
    }
}
