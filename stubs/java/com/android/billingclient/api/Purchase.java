/*
 * Built from fields rather than from the store's JSON and signature as in Play Billing; the token
 * and order id are derived from the product id.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's purchase, as a test records it in the stand-in BillingClient.
 */
public class Purchase {
    private final String sku;
    private final int purchaseState;
    private boolean acknowledged;

    public Purchase(String sku, int purchaseState, boolean acknowledged) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public String getPurchaseToken() {
        return "token-" + sku;
    }

    public String getOrderId() {
        return "order-" + sku;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        public PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
