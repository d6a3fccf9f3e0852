// Stand-in for Google Play Billing's BillingClient (the library is not served here, and the store
// is not rebuilt). It connects at once, reports the purchases listed in ownedPurchases (none
// unless a test adds one) and answers every purchase attempt unpaid (USER_CANCELED).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    /**
     * What the store reports as owned.
     */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PurchasesUpdatedListener listener;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds and is posted to the main looper. onBillingServiceDisconnected is
        // never called, whereas the real client can report a lost connection.
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(OK), new ArrayList<>(ownedPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Always answers USER_CANCELED and shows no purchase screen, where the real client opens
        // the store's purchase flow.
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null));
        return new BillingResult(OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(OK)));
    }

    public static class Builder {
        public PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
