/*
 * Stores the id apart, while Play Billing parses it from the JSON.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's purchase history entry.
 */
public class PurchaseHistoryRecord {
    private final String sku;
    private final String originalJson;

    public PurchaseHistoryRecord(String sku, String originalJson) {
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
