/*
 * Wraps a Play Billing client for one in-app product. The constructor builds the client and, once
 * connected, checks the purchases already owned. purchasePro queries the product details and
 * launches the purchase flow. Results from that query and from the client's update listener both
 * go through handlePurchases, which acknowledges a valid purchase when needed, stores the pro flag
 * and tells the listener. All calls share the connected field: executeWhenConnected runs its task
 * at once when the field is set, or connects first.
 */
package app.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.AppUtils;
import app.R;

import java.util.Collections;
import java.util.List;

public class BillingManager {
    /**
     * Set only by the connection callbacks: true after a successful setup and false after a
     * disconnect, so the next executeWhenConnected call reconnects.
     */
    public boolean connected;
    public final Activity activity;
    public final BillingListener listener;
    public final BillingClient billingClient;

    public BillingManager(@NonNull Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(activity);
        // Pending purchases are enabled, so purchases that are not yet complete can reach
        // handlePurchases, which accepts only the purchased state.
        billingBuilder.enablePendingPurchases();
        billingBuilder.setListener(this::onPurchasesUpdated);
        billingClient = billingBuilder.build();
        // Starts the first connection; on success the owned purchases are checked, so the pro flag
        // is refreshed each time a manager is created.
        executeWhenConnected(this::queryPurchases);
    }

    private void queryProducts() {
        SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList("com.ralroza.musicplayer.pro")).setType("inapp");
        // The reply arrives asynchronously in handleProductDetails.
        billingClient.querySkuDetailsAsync(p.build(), this::handleProductDetails);
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        handlePurchases(billingResult.getResponseCode(), list);
    }

    private void queryPurchases() {
        // A synchronous read of owned in-app purchases; it is reached only through
        // executeWhenConnected.
        Purchase.PurchasesResult r = billingClient.queryPurchases("inapp");
        handlePurchases(r.getBillingResult().getResponseCode(), r.getPurchasesList());
    }

    private void onAcknowledged(BillingResult billingResult) {
        // A non-zero code means the acknowledgement failed, so notifyFailure clears the pro flag
        // even though the purchase was already reported as successful.
        if (billingResult.getResponseCode() != 0) notifyFailure();
    }

    private void launchPurchase(List<SkuDetails> m) {
        // The billing flow needs a live activity, so nothing starts while it is finishing; the
        // flow's result arrives later through onPurchasesUpdated.
        if (activity.isFinishing()) return;
        for (SkuDetails detail : m) {
            if ("com.ralroza.musicplayer.pro".equals(detail.getSku())) {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(detail).build());
                break;
            }
        }
    }

    private void handleProductDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Proceeds only when the code is 0 and at least one detail came back; otherwise nothing
        // happens and the listener is not told.
        boolean result = billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0;
        if (result) executeWhenConnected(() -> launchPurchase(skuDetailsList));
    }

    public static boolean isSignatureValid(Purchase purchase) {
        // Any exception during verification makes the purchase count as invalid.
        try {
            return Security.verifyPurchase("YOUR_BASE64_LICENSE_KEY", purchase.getOriginalJson(), purchase.getSignature());
        } catch (Exception ignored) {
        }
        return false;
    }

    public void purchasePro() {
        // Without a connection, an error dialog is shown instead of reconnecting; the constructor
        // and other executeWhenConnected calls are what connect.
        if (!connected) {
            if (!activity.isFinishing()) {
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.billing_not_initialized)
                        .setPositiveButton(R.string.ok, null).show();
            }
            return;
        }
        executeWhenConnected(this::queryProducts);
    }

    public void endConnection() {
        billingClient.endConnection();
    }

    /**
     * When not connected, the task runs only after a successful setup callback; if setup fails,
     * the task is dropped and notifyFailure runs.
     */
    public final void executeWhenConnected(Runnable onConnected) {
        if (connected) {
            onConnected.run();
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    boolean result = billingResult.getResponseCode() == 0;
                    if (result) {
                        connected = true;
                        if (onConnected != null) onConnected.run();
                    } else {
                        notifyFailure();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                }
            });
        }
    }

    /**
     * Clears the stored pro flag and notifies the listener, but only while the activity is not
     * finishing; otherwise neither changes.
     */
    public final void notifyFailure() {
        if (!activity.isFinishing()) {
            AppUtils.setPro(activity, false);
            if (listener != null) listener.onNotPurchased();
        }
    }

    /**
     * Succeeds on the first purchase that has the product id, a valid signature and state 1. An
     * unacknowledged match is acknowledged asynchronously but counts as success at once. A
     * non-zero result, a null or empty list, or a purchase in any other state all end in
     * notifyFailure.
     */
    public final void handlePurchases(int result, @Nullable List<Purchase> list) {
        boolean continueToSuccess = false;
        if (result == 0 && list != null) {
            for (Purchase p : list) {
                // purchase state 1 means the item is purchased
                if ("com.ralroza.musicplayer.pro".equals(p.getSku()) && isSignatureValid(p) && p.getPurchaseState() == 1) {
                    if (!p.isAcknowledged()) {
                        AcknowledgePurchaseParams.Builder acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken());
                        billingClient.acknowledgePurchase(acknowledgeParams.build(), this::onAcknowledged);
                    }
                    continueToSuccess = true;
                    break;
                }
            }
        }
        if (continueToSuccess) {
            if (!activity.isFinishing()) {
                AppUtils.setPro(activity, true);
                if (listener != null) listener.onPurchased();
            }
        } else {
            notifyFailure();
        }
    }

    /**
     * The outcome of a purchase check may be reported more than once, for example at construction
     * and again after a purchase.
     */
    public interface BillingListener {
        void onNotPurchased();

        void onPurchased();
    }
}
