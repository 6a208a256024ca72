// Stand-in for the Play billing library, which is not served here.
// It answers unpaid: nothing is bought unless a test allows it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // Test-only hooks: only a test's own call sets these; by default there are none.
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<String> allowedPurchases = new ArrayList<>();
    private static int purchaseCount = 0;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // Test-only: makes a product available to querySkuDetailsAsync.
    public static void addProduct(SkuDetails product) {
        products.put(product.getSku(), product);
    }

    // Test-only: lets one launchBillingFlow for this sku end in a purchase.
    public static void allowPurchase(String sku) {
        allowedPurchases.add(sku);
    }

    // Test-only: clears the products and purchase allowances.
    public static void reset() {
        products.clear();
        allowedPurchases.clear();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK at once, inside this call; the library reports setup only after it connects.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Always an empty list; the library returns the purchases the user owns.
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails product = products.get(sku);
            if (product != null) {
                found.add(product);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        // Only a sku granted by allowPurchase is bought, and the result is reported before
        // returning; the library shows a purchase screen and reports later.
        if (allowedPurchases.remove(sku)) {
            purchaseCount++;
            Purchase purchase = new Purchase(sku, "GPA." + purchaseCount, "token-" + purchaseCount,
                    Purchase.PurchaseState.PURCHASED);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "No purchase made"), null);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // Always OK for any token; the library asks Play to consume it.
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }
}
