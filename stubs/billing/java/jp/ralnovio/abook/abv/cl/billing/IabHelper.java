/*
 * Stand-in for the app store's in-app billing service, which cannot run here: only the members the
 * app calls (with Base64, IabResult, Inventory, Purchase and SkuDetails beside it; IabException is
 * the app's own). It acts as a store that is reachable but lists no products and holds no purchases
 * of this user: setup succeeds, every query returns an inventory with no product details and no
 * purchases, and a purchase flow ends at once with "item unavailable", a failure the callers show.
 * Nothing here can make a content or a subscription paid.
 */
package jp.ralnovio.abook.abv.cl.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Called when setup is done. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Called on the main thread when an inventory query is done. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Called when a purchase flow is done; info is null when nothing was bought. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** base64PublicKey: the app's key to verify the store's signatures with. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mSetupDone = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
    }

    public boolean subscriptionsSupported() {
        checkNotDisposed();
        return mSetupDone;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        // The store lists no products, so it offers nothing to buy.
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item");
        logError("Unable to buy item, Error response: " + result.getMessage());
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /** Returns true when the result belonged to a purchase flow; no flow here waits for one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The owned purchases and, when querySkuDetails, the details of the given products. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus) throws IabException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        logDebug("Querying owned items, item types: " + ITEM_TYPE_INAPP + ", " + ITEM_TYPE_SUBS
                + ", more skus: " + moreItemSkus + ", " + moreSubsSkus);
        // Nothing was bought and no product is listed.
        return new Inventory();
    }

    /** Queries as queryInventory does and gives the result to listener on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inv = null;
        try {
            inv = queryInventory(querySkuDetails, moreSkus, null);
        } catch (IabException ex) {
            result = ex.getResult();
        }
        final IabResult resultF = result;
        final Inventory invF = inv;
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(resultF, invF);
                }
            }
        });
    }

    /** A description of a response code. */
    public static String getResponseDesc(int code) {
        switch (code) {
        case BILLING_RESPONSE_RESULT_OK:
            return code + ":OK";
        case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
            return code + ":Item unavailable";
        default:
            return code + ":Unknown";
        }
    }

    void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** One asynchronous operation at a time. */
    synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }
}
