package com.zalrolix.screens.mydeals.upsell;

/**
 * One size a product is offered in: its name or size label, price, sku and the product config it
 * stands for. des and subtitle are what a size square shows.
 */
public class SizeEntry {

    private String name;
    private String size;
    private int price;
    private String sku;
    private Object config;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    /** The title of the size square: the name, else the size label. */
    public String getDes() {
        return name != null ? name : (size != null ? size : "");
    }

    /** The line under it: the price, when one is set. */
    public String getSubtitle() {
        return price > 0 ? String.valueOf(price) : "";
    }
}
