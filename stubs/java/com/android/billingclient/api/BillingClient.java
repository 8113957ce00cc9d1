/*
 * Unlike Play Billing, whose asynchronous calls answer later from the store service, each callback
 * here runs at once on the calling thread, using purchases recorded per application context.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play Billing's client (not served by the registries here). It answers unpaid: the
 * connection is set up and product details are returned, but a purchase flow ends with
 * USER_CANCELED. Only purchases that a test recorded with recordPurchase for the app are owned.
 */
public class BillingClient {
    private static final Map<Context, List<Purchase>> purchasesByApp = new WeakHashMap<>();

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> recordedPurchases;
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
        recordedPurchases = purchasesOf(context);
    }

    /**
     * For tests only: the user of this app owns this purchase from now on.
     */
    public static void recordPurchase(Context context, Purchase purchase) {
        purchasesOf(context).add(purchase);
    }

    private static synchronized List<Purchase> purchasesOf(Context context) {
        Context app = context.getApplicationContext();
        if (!purchasesByApp.containsKey(app)) {
            purchasesByApp.put(app, new ArrayList<>());
        }
        return purchasesByApp.get(app);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Reports OK before returning and never calls onBillingServiceDisconnected, where Play Billing
     * binds to the store service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * No purchase screen opens: an unowned product gets USER_CANCELED and a null list through the
     * listener, then OK; an owned one gets ITEM_ALREADY_OWNED and no callback.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase purchase : recordedPurchases) {
            if (purchase.getSku().equals(params.getSkuDetails().getSku())) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * A client not yet connected has no purchases to give: the list is null.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(connected ? new ArrayList<>(recordedPurchases) : null);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : recordedPurchases) {
            records.add(new PurchaseHistoryRecord(purchase.getSku(), "{\"productId\":\"" + purchase.getSku() + "\"}"));
        }
        historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : recordedPurchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledge();
            }
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            listener = purchasesUpdatedListener;
            return this;
        }

        /**
         * Builds without enablePendingPurchases or a listener, where Play Billing's build throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
