// Stand-in for the billing helper: an in-memory store; it answers unpaid unless a test approves.
package com.torderen.tool.iapgooglev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every answer arrives asynchronously on the main looper. Only one operation runs at a time:
 * another one started before its answer throws IabAsyncInProgressException. No store screen is
 * shown, so handleActivityResult has nothing to handle.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    // The store's owned purchases by sku, shared by all helpers like the account on a device.
    private static final Map<String, Purchase> store = new HashMap<String, Purchase>();
    // Only a test's own call sets this; otherwise every purchase flow ends unpaid.
    private static boolean purchasesApproved = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    private boolean setupDone = false;
    private boolean disposed = false;
    private String asyncOperation; // Non-null while an operation awaits its answer.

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

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** The key would verify the store's signatures; the in-memory store signs nothing. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                if (listener != null) listener.onIabSetupFinished(
                        new IabResult(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    /** The inventory holds the owned purchases among moreItemSkus (all owned ones when null). */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!begin("refresh inventory")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(notSetUp(), null);
                }
            });
            return;
        }
        final List<String> skus =
                moreItemSkus == null ? null : new ArrayList<String>(moreItemSkus);
        answer(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (Purchase purchase : store.values()) {
                    if (skus == null || skus.contains(purchase.getSku())) {
                        inventory.addPurchase(purchase);
                    }
                }
                listener.onQueryInventoryFinished(
                        new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Ends unpaid ("User cancelled.") unless approvePurchasesForTest(true) was called. */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (!begin("launchPurchaseFlow")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(notSetUp(), null);
                }
            });
            return;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                if (store.containsKey(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(RESPONSE_ITEM_ALREADY_OWNED,
                            "Item already owned: " + sku), null);
                } else if (!purchasesApproved) {
                    listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED,
                            "User cancelled."), null);
                } else {
                    Purchase purchase = new Purchase(sku);
                    store.put(sku, purchase);
                    listener.onIabPurchaseFinished(
                            new IabResult(RESPONSE_OK, "Success."), purchase);
                }
            }
        });
    }

    /** Removes the purchase's sku from the store, so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!begin("consume")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConsumeFinished(purchase, notSetUp());
                }
            });
            return;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                boolean owned = purchase != null && store.remove(purchase.getSku()) != null;
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(RESPONSE_OK, "Consumed: " + purchase.getSku())
                        : new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned."));
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Pending answers are dropped; the helper takes no further calls. */
    public void dispose() {
        disposed = true;
        setupDone = false;
        asyncOperation = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public static void approvePurchasesForTest(boolean approve) {
        purchasesApproved = approve;
    }

    /** Empties the store and withdraws any approval. */
    public static void resetForTest() {
        store.clear();
        purchasesApproved = false;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    /** Returns false when setup has not finished; the operation then only gets a failure. */
    private boolean begin(String operation) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (!setupDone) return false;
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
        if (debugLogging) Log.d(TAG, "Starting async operation: " + operation);
        return true;
    }

    private void answer(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (debugLogging) Log.d(TAG, "Ending async operation: " + asyncOperation);
                asyncOperation = null;
                answer.run();
            }
        });
    }

    private static IabResult notSetUp() {
        return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing is not set up.");
    }
}
