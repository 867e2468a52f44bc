/*
 * Pairs a validation action with the address fields it affects, and maps integer codes onto two
 * enums. getAction and getOption scan values() for the matching code and return null for any code
 * without a match, so callers must handle null.
 */
package com.jallator.shippingaddress.entity;

import java.util.ArrayList;

/**
 * What to do with an address when the validation reports a given footnote: the action and the
 * address fields it concerns.
 */
public class AddressValidation {
    public ValidationAction action;
    public ArrayList<AddressOption> options;

    public AddressValidation(ValidationAction action, ArrayList<AddressOption> options) {
        this.action = action;
        this.options = options;
    }

    /**
     * Codes run from 1 to 5; getAction(0) or any other number returns null.
     */
    public enum ValidationAction {
        CORRECT_SILENTLY(1),
        CORRECT_AND_NOTICE(2),
        CORRECT_ERROR_MESSAGE(3),
        CORRECT_IGNORE(4),
        CORRECT_ERROR_MESSAGE_LOOP(5);

        private final int action;

        ValidationAction(int action) {
            this.action = action;
        }

        public static ValidationAction getAction(int action) {
            for (ValidationAction e : values()) {
                if (action == e.action) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum AddressOption {
        /**
         * OPTION_INDEX_NAN has code 0, so getOption(0) returns it rather than null. Codes 0 to 8
         * each map to one constant; for example, getOption(5) is OPTION_INDEX_ZIPCODE.
         */
        OPTION_INDEX_NAN(0),
        OPTION_INDEX_ADDRESS1(1),
        OPTION_INDEX_ADDRESS2(2),
        OPTION_INDEX_CITY(3),
        OPTION_INDEX_STATE(4),
        OPTION_INDEX_ZIPCODE(5),
        OPTION_INDEX_ADDRESS2_EXISTING(6),
        OPTION_INDEX_ADDRESS2_REQUIRED(7),
        OPTION_INDEX_INUMTE(8);

        private final int index;

        AddressOption(int index) {
            this.index = index;
        }

        public static AddressOption getOption(int option) {
            for (AddressOption e : values()) {
                if (option == e.index) {
                    return e;
                }
            }
            return null;
        }
    }
}
