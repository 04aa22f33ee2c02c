/*
 * Stand-in for the app store's billing service (the store app can't run here), written from what
 * BillingHelper and the content check call. The store answers but sells nothing to this user:
 * setup works, every query finds no product and no purchase (see Inventory), and a purchase is
 * refused because the product is not on sale, which the callers report. Nothing here makes a
 * content or a subscription paid. Beside it: IabResult, Inventory, Purchase, SkuDetails, Base64
 * (IabException is the app's own).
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
    /** The store's answer to a purchase of a product it does not sell. */
    private static final int NOT_ON_SALE = 4;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean verbose;
    private boolean connected;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** publicKey checks the store's signatures; this store hands out nothing signed. */
    public IabHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        verbose = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        connected = true;
        listener.onIabSetupFinished(new IabResult(0, "connected to the store"));
    }

    public void dispose() {
        connected = false;
    }

    public boolean subscriptionsSupported() {
        return connected;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        ask("buy " + itemType + " " + sku);
        listener.onIabPurchaseFinished(new IabResult(NOT_ON_SALE, sku + " is not on sale"), null);
    }

    /** No store screen is ever opened, so no activity result is the store's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus) throws IabException {
        ask("query " + moreItemSkus + " " + moreSubsSkus);
        return new Inventory();
    }

    /** As queryInventory, answered to listener on the main thread. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        ask("query " + moreSkus);
        mainThread.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "queried"), new Inventory());
            }
        });
    }

    private void ask(String what) {
        if (!connected) {
            throw new IllegalStateException("billing is not connected to the store");
        }
        if (verbose) {
            Log.d("BillingStandIn", what);
        }
    }
}
