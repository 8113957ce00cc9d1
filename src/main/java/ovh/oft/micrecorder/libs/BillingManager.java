/*
 * Tracks whether the user owns the in-app ad-removal item through the Play Billing client, and
 * stores the answer as a boolean preference. The constructor builds the client and starts its
 * connection. When setup succeeds, purchases already held are reconciled once and the item's
 * details are fetched; onPurchaseClick needs those details before it can open the purchase flow.
 * Purchase results arrive in onPurchasesUpdated, and acknowledgements, grants and revocations all
 * end in grantAdRemoval or revokeAdRemoval. While registered, the preference listener recreates
 * the MainActivity held as context whenever that flag changes.
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import ovh.oft.micrecorder.MainActivity;
import ovh.oft.micrecorder.R;

public class BillingManager implements PurchasesUpdatedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set true when the billing service disconnects and false when a setup finishes;
     * onPurchaseClick reconnects while it is true.
     */
    private boolean connecting;
    private Context context;
    /**
     * Details of the ad-removal item, filled asynchronously after a successful setup; until then
     * onPurchaseClick only logs.
     */
    private SkuDetails skuDetails;
    private BillingClient billingClient;
    private AcknowledgePurchaseResponseListener acknowledgeListener;
    /**
     * Assigned when the client is first built in setupBillingClient; isAdRemoved and the grant and
     * revoke helpers all read it.
     */
    private SharedPreferences prefs;
    /**
     * Makes checkOldPurchases run its queries once per instance, even when a reconnect finishes
     * setup again.
     */
    private boolean oldPurchasesChecked = false;

    public BillingManager(Context context) {
        this.context = context;
        setupBillingClient();
    }

    /**
     * Sends the purchase token for acknowledgement; the reply goes to acknowledgeListener, which
     * grants ad removal on OK.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
    }

    /**
     * Handles one purchase from onPurchasesUpdated and considers only the ad-removal item. A
     * PURCHASED item is granted at once and acknowledged if it is not yet; a PENDING one is only
     * logged and grants nothing.
     */
    private void processPurchase(Purchase purchase) {
        if (purchase.getSku().equals("micrecorder.ad_removal")) {
            // Check purchase state
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                new AnalyticsHelper().logEvent(context, "in_app_purchased");
                grantAdRemoval();

                if (!purchase.isAcknowledged()) {
                    // Acknowledge purchase
                    new AnalyticsHelper().logEvent(context, "in_app_not_acked");
                    acknowledgePurchase(purchase);
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                new AnalyticsHelper().logEvent(context, "in_app_pending");
            }
        }
    }

    /**
     * Reconciles the flag with the in-app purchases the client reports. For the ad-removal item it
     * acknowledges an unacknowledged record whatever its state, then grants on PURCHASED and
     * revokes on any other state. With no records the flag is left as it is. The purchase history
     * is fetched afterwards only to be written to the crash log.
     */
    private void checkOldPurchases() {
        if (!oldPurchasesChecked) {
            // Set before querying, so a second successful setup skips the whole check.
            oldPurchasesChecked = true;
            new AnalyticsHelper().logEvent(context, "in_app_old_check");
            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = purchaseResult.getPurchasesList();

            if (purchases != null && purchases.size() > 0) {
                // Event names carry the values; for example, two records log in_app_old_nb_2.
                new AnalyticsHelper().logEvent(context, "in_app_old_nb_" + purchases.size());
                for (Purchase purchase : purchases) {
                    new AnalyticsHelper().logEvent(context, "in_app_old_purchase_" + purchase.getSku() + "_ACK_" + purchase.isAcknowledged() + "_STATE_" + purchase.getPurchaseState() + "_ID_" + purchase.getOrderId());
                    if (purchase.getSku().equals("micrecorder.ad_removal")) {
                        if (!purchase.isAcknowledged()) {
                            new AnalyticsHelper().logEvent(context, "in_app_old_ack");
                            acknowledgePurchase(purchase);
                        }
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            new AnalyticsHelper().logEvent(context, "in_app_old_purchased");
                            grantAdRemoval();
                        } else {
                            new AnalyticsHelper().logEvent(context, "in_app_old_not_purchased");
                            revokeAdRemoval();
                        }
                    }
                }
            }

            // Log the purchase history
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    // Code 0 is the OK response code; any other result, or a null list, logs
                    // nothing.
                    if (billingResult.getResponseCode() == 0 && list != null) {
                        for (PurchaseHistoryRecord purchase : list) {
                            new CrashLogger().logMessage("SKU : "+purchase.getSku()+" / JSON : "+purchase.getOriginalJson());
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes only when the flag is set, so a repeated revoke performs no commit and cannot trigger
     * the recreate in onSharedPreferenceChanged; commit writes synchronously.
     */
    private void revokeAdRemoval() {
        if (isAdRemoved()) {
            prefs.edit().putBoolean(context.getString(R.string.pref_remove_ads_key), false).commit();
        }
    }

    /**
     * Same guard as revokeAdRemoval: a repeated grant commits nothing.
     */
    private void grantAdRemoval() {
        if (!isAdRemoved()) {
            prefs.edit().putBoolean(context.getString(R.string.pref_remove_ads_key), true).commit();
        }
    }

    /**
     * Builds the client and reads the preferences only the first time, but starts a new connection
     * on every call; this is how onPurchaseClick retries after a disconnect. This instance
     * receives the purchase updates, and pending purchases are enabled.
     */
    private void setupBillingClient() {
        if (billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(context);
            builder.enablePendingPurchases();
            builder.setListener(this);

            billingClient = builder.build();
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Created once and shared, so acknowledgements sent from processPurchase and from
        // checkOldPurchases both grant here.
        if (acknowledgeListener == null) {
            acknowledgeListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    new AnalyticsHelper().logEvent(context, "in_app_ack_listener_response");
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        new AnalyticsHelper().logEvent(context, "in_app_ack_listener_response_ok");
                        grantAdRemoval();
                    }
                }
            };
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connecting = false;
                // Each setup result has its own branch; codes not listed, such as
                // BILLING_UNAVAILABLE, are ignored silently.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    grantAdRemoval();
                    new AnalyticsHelper().logEvent(context, "in_app_setup_already_owned");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Reconciles owned purchases before the item-details query; both need the
                    // connected client.
                    checkOldPurchases();

                    List<String> skuList = new ArrayList<>();
                    skuList.add("micrecorder.ad_removal");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Keeps only the matching item; an error or an empty reply leaves
                            // skuDetails unchanged.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetail : skuDetailsList) {
                                    if ("micrecorder.ad_removal".equals(skuDetail.getSku())) {
                                        skuDetails = skuDetail;
                                    }
                                }
                            }
                        }
                    });
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    new AnalyticsHelper().logEvent(context, "in_app_setup_service_unavailable");
                    Toast.makeText(context, context.getString(R.string.billing_error_service_unavailable), Toast.LENGTH_LONG).show();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                    new AnalyticsHelper().logEvent(context, "in_app_setup_item_unavailable");
                    Toast.makeText(context, context.getString(R.string.billing_error_item_unavailable), Toast.LENGTH_LONG).show();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    new AnalyticsHelper().logEvent(context, "in_app_setup_error_api");
                    Toast.makeText(context, context.getString(R.string.billing_error_api), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only flags the loss; reconnecting waits for the next onPurchaseClick.
                connecting = true;
            }
        });
    }

    /**
     * Receives results of the billing flow. OK with a list processes each purchase. A cancel or
     * ITEM_NOT_OWNED revokes the flag, and ITEM_ALREADY_OWNED grants it. Other codes are only
     * logged with the code appended; OK with a null list falls through to that last branch and
     * logs in_app_updated_error_0.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();

        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Handle purchase
            new AnalyticsHelper().logEvent(context, "in_app_updated_user_purchased");

            for (Purchase purchase : purchases) {
                processPurchase(purchase);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            new AnalyticsHelper().logEvent(context, "in_app_updated_user_canceled");
            revokeAdRemoval();
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            new AnalyticsHelper().logEvent(context, "in_app_updated_already_owned");
            grantAdRemoval();
        } else if(code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            new AnalyticsHelper().logEvent(context, "in_app_updated_not_owned");
            revokeAdRemoval();
        } else if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            new AnalyticsHelper().logEvent(context, "in_app_updated_billing_unavailable");
        } else {
            new AnalyticsHelper().logEvent(context, "in_app_updated_error_" + code);
        }
    }

    /**
     * Opens the purchase flow for the ad-removal item. A reconnect started here is asynchronous,
     * so this same click still uses whatever skuDetails an earlier setup stored. context must be a
     * MainActivity for the cast in launchBillingFlow to succeed.
     */
    public void onPurchaseClick() {
        // Check if the connection has failed
        if (connecting) {
            setupBillingClient();
        }

        new AnalyticsHelper().logEvent(context, "in_app_click");

        if (skuDetails != null) {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            params.setSkuDetails(skuDetails);

            BillingResult response = billingClient.launchBillingFlow((MainActivity) context, params.build());
            if(response.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                grantAdRemoval();
            }

            new AnalyticsHelper().logEvent(context, "in_app_click_response_" + response.getResponseCode());
        } else {
            new AnalyticsHelper().logEvent(context, "in_app_click_sku_null");
        }
    }

    /**
     * Defaults to false when the key was never written.
     */
    public boolean isAdRemoved() {
        return prefs.getBoolean(context.getString(R.string.pref_remove_ads_key), false);
    }

    /**
     * Registers on the activity's default preferences, the same ones prefs uses; pair it with
     * unregisterPrefListener.
     */
    public void registerPrefListener(MainActivity listener) {
        PreferenceManager.getDefaultSharedPreferences(listener).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Recreates the activity whenever the ad-removal key changes and ignores other keys; context
     * must be a MainActivity, or the cast throws.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (key.equals(context.getString(R.string.pref_remove_ads_key))) {
            // Refresh ads if option is changed
            MainActivity activity = (MainActivity) context;
            if (activity != null) {
               new AnalyticsHelper().logEvent(context, "in_app_recreates");
                activity.recreate();
            }
        }
    }

    public void unregisterPrefListener(MainActivity listener) {
        PreferenceManager.getDefaultSharedPreferences(listener).unregisterOnSharedPreferenceChangeListener(this);
    }
}
