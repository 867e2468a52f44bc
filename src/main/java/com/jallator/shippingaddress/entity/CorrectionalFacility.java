package com.jallator.shippingaddress.entity;

import java.util.List;

/**
 * Content of the correctional facility page: an optional banner, a title and the checkpoints the
 * user must tick before an inmate address is accepted.
 */
public class CorrectionalFacility {
    public Banner banner;
    public String title;
    public List<String> check_points;

    public static class Banner {
        public String content;
        public String color;
        public String background_color;
    }
}
