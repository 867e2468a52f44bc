package com.jallator.shippingaddress.entity;

import java.util.List;

/**
 * Result of a UK postcode lookup: the town and the delivery points found for the postcode (field
 * names as the server sends them).
 */
public class Crafty {
    public String postcode;
    public String town;
    public int delivery_point_count;
    public List<DeliverPoint> delivery_points;

    public static class DeliverPoint {
        public String organisation_name;
        public String department_name;
        public String line_1;
        public String line_2;
        public String line_3;
    }
}
