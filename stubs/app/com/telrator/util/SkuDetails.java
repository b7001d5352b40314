package com.telrator.util;

/**
 * Stand-in for the in-app billing helper's SKU details: the price, null when no store gives one.
 */
public class SkuDetails {
    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
