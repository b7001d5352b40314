package com.telrator.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Google Play in-app billing helper; no store is reachable here. Set-up succeeds; the inventory
 * holds no purchase and, for each queried SKU, details whose price is unknown (null); every purchase flow answers
 * that billing is unavailable, so a user stays unpaid. Only a test's own call to setOwnedSkusForTest makes a SKU
 * owned. Listeners are answered on the main thread after the call returns, as the real service does.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> sOwnedSkus = new HashSet<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The connection to the billing service; it runs one asynchronous operation at a time. */
    public static class IabConnection {
        boolean mAsyncInProgress;

        void flagStartAsync() {
            if (mAsyncInProgress) throw new IllegalStateException("Another async operation is in progress.");
            mAsyncInProgress = true;
        }

        public void flagEndAsync() {
            mAsyncInProgress = false;
        }
    }

    public final IabConnection iabConnection = new IabConnection();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    /**
     * Both arguments are ignored here, unlike the real helper, which keeps the context and the
     * key.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Tests only: the SKUs that the store reports as owned from now on (none when called with none). */
    public static void setOwnedSkusForTest(String... skus) {
        sOwnedSkus.clear();
        for (String sku : skus) sOwnedSkus.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        iabConnection.flagStartAsync();
        final Inventory inventory = new Inventory();
        for (String sku : moreSkus) {
            if (querySkuDetails) inventory.addSkuDetails(sku, new SkuDetails(null));
            if (sOwnedSkus.contains(sku)) inventory.addPurchase(new Purchase(sku, ""));
        }
        answer(() -> {
            iabConnection.flagEndAsync();
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    /**
     * Unlike the real helper, this opens no purchase screen and flags no async operation. It only
     * posts an unavailable answer.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        answer(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is unavailable."), null));
    }

    /** No purchase flow is ever left waiting for an activity result, so none is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void answer(Runnable runnable) {
        mMainHandler.post(() -> {
            if (!mDisposed) runnable.run();
        });
    }
}
