/*
 * Wraps the single "next_url" string from a barcode response, which Gson maps by key and callers
 * read or replace.
 */
package org.evsara.main.model;

import com.google.gson.annotations.SerializedName;

/**
 * The barcode response model.
 */
public class BarcodeModel {

    /**
     * Gson matches this field to the JSON key "next_url" through the annotation rather than the
     * field name.
     */
    @SerializedName("next_url")
    private String next_url;

    public BarcodeModel(final String next_url) {
        this.next_url = next_url;
    }

    public String getNextUrl() {
        return next_url;
    }

    public void setNextUrl(final String next_url) {
        this.next_url = next_url;
    }
}
