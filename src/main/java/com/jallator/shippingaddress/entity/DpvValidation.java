package com.jallator.shippingaddress.entity;

import java.util.ArrayList;

/**
 * What to do for a given DPV match code: pass, loop back to the user, or judge by the footnote
 * groups in order.
 */
public class DpvValidation {
    public DpvAction action;
    public ArrayList<DpvFieldGroup> groups;

    public DpvValidation(DpvAction action, ArrayList<DpvFieldGroup> groups) {
        this.action = action;
        this.groups = groups;
    }

    public enum DpvAction {
        ACTION_INDEX_PASS(0),
        ACTION_INDEX_LOOP(1),
        ACTION_INDEX_JUDGE(2);

        private final int index;

        DpvAction(int index) {
            this.index = index;
        }

        public static DpvAction getAction(int action) {
            for (DpvAction e : values()) {
                if (action == e.index) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * The footnotes that must all be present for the group's action to apply.
     */
    public static class DpvFieldGroup {
        public ArrayList<String> fields;
        public DpvAction action;

        public DpvFieldGroup(ArrayList<String> fields, DpvAction action) {
            this.fields = fields;
            this.action = action;
        }
    }
}
