package com.jallator.shippingaddress.validation;

import java.util.HashMap;

/**
 * Validates postal code patterns and length and format by country
 */
public class PostalCodeValidator {

    // Pattern characters: '9' is a digit, 'A' an upper-case letter, '?' either, anything else is literal
    protected String[] usPatterns = new String[] { "99999-9999", "99999" };
    /**
     * Keep the longest pattern first in every array. formatZipCode cuts input to the length of
     * patterns[0] with spaces removed, and an empty array would throw there.
     */
    protected String[] frPatterns = new String[] { "99999" };
    protected String[] luPatterns = new String[] { "LU-9999" };
    protected String[] gbPatterns = new String[] { "AA9A 9AA", "AA99 9AA", "A9A 9AA", "A9 9AA", "A99 9AA", "AA9 9AA" };
    protected String[] dePatterns = new String[] { "99999" };
    protected String[] atPatterns = new String[] { "9999" };
    protected String[] itPatterns = new String[] { "99999" };
    protected String[] esPatterns = new String[] { "99999" };
    protected String[] iePatterns = new String[] { "A?? ????" };
    protected String[] nlPatterns = new String[] { "9999 AA" };
    protected String[] bePatterns = new String[] { "9999" };
    protected String[] plPatterns = new String[] { "99-999" };
    protected HashMap<String, String[]> patternsByCountry;

    public PostalCodeValidator() {
        patternsByCountry = new HashMap<>();
        patternsByCountry.put("us", usPatterns);
        patternsByCountry.put("fr", frPatterns);
        patternsByCountry.put("lu", luPatterns);
        patternsByCountry.put("gb", gbPatterns);
        // "uk" shares the gb array, so both keys accept exactly the same formats.
        patternsByCountry.put("uk", gbPatterns);
        patternsByCountry.put("de", dePatterns);
        patternsByCountry.put("it", itPatterns);
        patternsByCountry.put("es", esPatterns);
        patternsByCountry.put("ie", iePatterns);
        patternsByCountry.put("nl", nlPatterns);
        patternsByCountry.put("be", bePatterns);
        patternsByCountry.put("pl", plPatterns);
        patternsByCountry.put("at", atPatterns);
    }

    /**
     * Reformat the passed in zip code to match patterns
     *
     * @param postalCode The un-formatted zip code
     * @param countryCode The country to verify against
     * @return The correctly formatted postal code, or the unformatted code if none is found
     */
    public String formatZipCode(String postalCode, String countryCode) {
        // A null or unknown country code finds no patterns, so the code is returned exactly as
        // passed, spaces included. A null postalCode with a known country throws.
        String[] patterns = patternsByCountry.get(countryCode);

        if (patterns != null) {
            // Spaces are removed first. The literal branch below puts back the spaces a pattern
            // asks for.
            postalCode = postalCode.replace(" ", "");

            // strip leading characters for certain countries
            if (countryCode.equals("gb") || countryCode.equals("ie")) {
                // Counts the leading digits and cuts them off, so "12AB1 2CD" becomes "AB12CD".
                // Only the codes "gb" and "ie" reach this.
                int lastNumericChar = 0;
                for (int i = 0; i < postalCode.length(); i++) {
                    char c = postalCode.charAt(i);
                    if (c < '0' || c > '9') {
                        break;
                    }
                    lastNumericChar++;
                }
                postalCode = postalCode.substring(lastNumericChar);
            } else if (countryCode.equals("nl")) {
                // Cuts leading letters. Only 'A' to 'Z' count, so lower-case letters stay.
                int lastNumericChar = 0;
                for (int i = 0; i < postalCode.length(); i++) {
                    char c = postalCode.charAt(i);
                    if (c < 'A' || c > 'Z') {
                        break;
                    }
                    lastNumericChar++;
                }
                postalCode = postalCode.substring(lastNumericChar);
            }

            // The limit for gb is 7 ("AA9A 9AA" without its space). US keeps 10 because the hyphen
            // is not removed.
            if (postalCode.length() > patterns[0].replace(" ", "").length()) {
                postalCode = postalCode.substring(0, patterns[0].replace(" ", "").length());
            }

            // Patterns are tried in order, and the first one that consumes every input character
            // wins, even if part of the pattern is unused. US "123" returns "123".
            for (int patternIndex = 0; patternIndex < patterns.length; patternIndex++) {
                String pattern = patterns[patternIndex];
                StringBuilder formattedPostalCode = new StringBuilder();

                int postalCodeIndex = 0;
                int formatIndex;

                // Only 'A' to 'Z' fill letter slots, so lower-case input never matches them.
                for (formatIndex = 0; postalCodeIndex < postalCode.length() && formatIndex < pattern.length(); formatIndex++) {
                    char format = pattern.charAt(formatIndex);
                    char candidate = postalCode.charAt(postalCodeIndex);
                    if (format == '9') {
                        if (candidate >= '0' && candidate <= '9') {
                            formattedPostalCode.append(candidate);
                        } else break;
                    } else if (format == 'A') {
                        if (candidate >= 'A' && candidate <= 'Z') {
                            formattedPostalCode.append(candidate);
                        } else break;
                    } else if (format == '?') {
                        if ((candidate >= '0' && candidate <= '9') || (candidate >= 'A' && candidate <= 'Z')) {
                            formattedPostalCode.append(candidate);
                        } else break;
                    } else {
                        // A missing literal is inserted without consuming input. US "123456789"
                        // gives "12345-6789", and LU "1234" gives "LU-1234".
                        if (candidate != format) {
                            formattedPostalCode.append(format);
                            continue; // only increment postal code index if we match
                        }
                        formattedPostalCode.append(candidate);
                    }

                    postalCodeIndex++;
                }

                // Empty input passes the first pattern at once and returns "".
                if (postalCodeIndex == postalCode.length()) {
                    return formattedPostalCode.toString();
                }
            }
        }

        // If no pattern fits, this returns the stripped and truncated code, not the string the
        // caller passed.
        return postalCode;
    }

    /**
     * Checks if the zip code length matches the patterns
     *
     * @param postalCode The postal code to verify
     * @param countryCode The country to verify against
     * @return True if the code is the correct length, false otherwise
     */
    public boolean matchesLength(String postalCode, String countryCode) {
        // Unknown countries are accepted. Lengths include literals, so US needs 10 or 5 characters
        // and "123456789" fails.
        String[] patterns = patternsByCountry.get(countryCode);

        if (patterns == null) {
            return true;
        }

        for (String pattern : patterns) {
            if (pattern.length() == postalCode.length()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the zip code matches the patterns
     *
     * @param postalCode The postal code to verify
     * @param countryCode The country to verify against
     * @return True if the code is the correct length and format, false otherwise
     */
    public boolean matchesPattern(String postalCode, String countryCode) {
        // Unknown countries are accepted. A null postalCode with a known country throws.
        String[] patterns = patternsByCountry.get(countryCode);

        if (patterns == null) {
            return true;
        }

        for (String pattern : patterns) {
            int i;
            for (i = 0; i < pattern.length() && i < postalCode.length(); i++) {
                char format = pattern.charAt(i);
                char c = postalCode.charAt(i);
                if (format == '9') {
                    if (c < '0' || c > '9') {
                        break;
                    }
                } else if (format == 'A') {
                    if (c < 'A' || c > 'Z') {
                        break;
                    }
                } else if (format == '?') {
                    if ((c < '0' || c > '9') && (c < 'A' || c > 'Z')) {
                        break;
                    }
                } else if (c != format) {
                    break;
                }
            }
            // Only a full walk through both the pattern and the code counts. A code shorter than the
            // pattern stops early and fails that pattern.
            if (i == pattern.length() && i == postalCode.length()) {
                return true;
            }
        }

        return false;
    }
}
