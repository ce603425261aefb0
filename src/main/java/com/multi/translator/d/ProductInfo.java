/*
 * Gson-mapped product record that reads the JSON "sku" and "scans" fields. getProductId returns
 * the "sku" value, and scans stays a string instead of being parsed as a number.
 */
package com.multi.translator.d;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductInfo {

    @Expose
    @SerializedName("sku")
    private String sku;

    @Expose
    @SerializedName("scans")
    private String scans;

    public String getProductId() {
        return sku;
    }

    public String getScans() {
        return scans;
    }
}
