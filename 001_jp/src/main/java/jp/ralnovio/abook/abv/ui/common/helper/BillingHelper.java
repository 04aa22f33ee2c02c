/*
 * Keeps the app's content list in step with Google Play in-app billing through a single shared
 * instance that wraps an IabHelper. init disposes of any earlier helper, picks the developer
 * payload and starts asynchronous setup, so it must run before any query, purchase or
 * activity-result call. queryInventory sends the caller's contents to Play in batches and writes
 * changed purchase states and prices to ContentDao, chaining batches through mGotInventoryListener
 * until the list is used up. buy and subscribe start purchase flows whose results
 * mPurchaseFinishedListener records locally, sends as subscription history and then shows by
 * refreshing HomeUIActivity.
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.SubscriptionHistoryDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionHistoryDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.SubscriptionHistoryLogic;
import jp.ralnovio.abook.abv.cl.billing.IabException;
import jp.ralnovio.abook.abv.cl.billing.IabHelper;
import jp.ralnovio.abook.abv.cl.billing.IabResult;
import jp.ralnovio.abook.abv.cl.billing.Inventory;
import jp.ralnovio.abook.abv.cl.billing.Purchase;
import jp.ralnovio.abook.abv.cl.billing.SkuDetails;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

public class BillingHelper {
	private static final String TAG = "BillingHelper";

	// (arbitrary) request code for the purchase flow
    public static final int RC_REQUEST = 10001;

	/**
	 * The list passed to the public queryInventory, not a copy; each batch removes its items from
	 * it, so an empty list means the last batch has been sent.
	 */
	private List<ContentDto> contentList;
	/**
	 * The contents of the batch now in flight, which the inventory listener walks when results
	 * arrive.
	 */
	private List<ContentDto> queryingContentList;
	private Activity act;
	private IabHelper mHelper;
    private String mPayload;

	/**
	 * Set by the public queryInventory and kept true across every batch; it is cleared only when
	 * the last batch finishes, a query fails, the helper is gone or nothing is left to send.
	 */
	private boolean isQuerying = false;

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
            	Logger.w(TAG, "mHelper is null.");
            	isQuerying = false;
            	return;
            }

            // Is it a failure?
            if (result.isFailure()) {
            	isQuerying = false;
                complain(R.string.billing_error_query_failed, true, result.toString());
                return;
            }

            Logger.d(TAG, "Query inventory was successful.");

            // Contents without a productId were moved into this batch but sent no SKU, so they are
            // skipped here.
            for (ContentDto contentDto : queryingContentList) {

            	if (StringUtil.isNullOrEmpty(contentDto.productId)) {
            		continue;
            	}

	            /*
	             * Check for items we own and store any changed purchase state.
	             */
	            Purchase purchase = inventory.getPurchase(contentDto.productId);
	            Logger.d(TAG, "purchase=%s, productId=%s", purchase, contentDto.productId);
	            // Writes to the database only when Play reports a purchase whose state differs
	            // from the stored one; a missing purchase leaves the stored state as it is.
	            if (purchase != null && contentDto.purchaseState != purchase.getPurchaseState()) {
	            	contentDto.purchaseState = purchase.getPurchaseState();
	            	contentDto.purchaseToken = purchase.getToken();
	            	AbstractDao.getDao(ContentDao.class).updatePurchaseState(contentDto.contentId, contentDto.purchaseState, contentDto.purchaseToken);
	            }

	            SkuDetails details = inventory.getSkuDetails(contentDto.productId);
	            Logger.d(TAG, "skuDetails=%s", details);
	            if (details != null) {
	                String price = details.getPrice();
	            	// Prices are compared as the formatted strings Play returns, so any change in
	            	// the text counts as a new price and is saved.
	            	if (price != null && !price.equals(contentDto.price)) {
	            		contentDto.price = price;
	            		AbstractDao.getDao(ContentDao.class).updateContentPrice(contentDto.contentId, price);
	            	}
	            }
            }

            /*
             * 全部購読のINAPP情報取得
             */
			if (!StringUtil.isNullOrEmpty(allSubscriptionProductId)) {
				Logger.d(TAG, "purchase=%s, productId=%s", inventory.getPurchase(allSubscriptionProductId), allSubscriptionProductId);

	            SkuDetails skudetails = inventory.getSkuDetails(allSubscriptionProductId);

	            // With no SKU details, the all-subscription ID is cleared in ABVEnvironment as
	            // well, so later calls to queryInventory stop sending it.
	            if (skudetails == null) {
	            	Logger.e(TAG, "allSubscription sku not found. productId=" + allSubscriptionProductId);
	            	ABVEnvironment.getInstance().allSubscriptionProductId = null;
	            }

				// 次回チェックしないようにする
				allSubscriptionProductId = null;
			}

            // contentList is empty only after its final batch, so this is the one point where a
            // multi-batch query ends successfully.
            if (contentList.size() == 0) {
                isQuerying = false;
            	Logger.d(TAG, "Query inventory all finished.");

            	if (act instanceof HomeUIActivity) {
            		((HomeUIActivity)act).refreshContentList();
            	}
            }
            else {
            	// An ArrayList<String> matches the private overload only, which skips the
            	// isQuerying guard that would otherwise reject this follow-up batch.
            	queryInventory(new ArrayList<String>());
            }

            Logger.d(TAG, "Initial inventory query finished;");
        }
    };

	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
            	// Response 7 is shown as an already-purchased alert, -1005 ends silently, and any
            	// other failure shows a short toast.
            	if (result.getResponse() == 7) {
            		complain(R.string.billing_error_already_purchased, true, result.toString());
            	}
            	else if (result.getResponse() == -1005){
            		// user cancel
            	}
            	else {
            		complain(R.string.billing_error_purchase_failed, false, result.toString());
            	}

                return;
            }

            // A purchase made while a different payload was set by init fails here too, since
            // verifyDeveloperPayload checks for an exact match.
            if (purchase == null || !verifyDeveloperPayload(purchase)) {
                complain(R.string.billing_error_verify_payload_failed, true, mPayload);
                return;
            }

            Logger.d(TAG, "Purchase successful.");
            Logger.d(TAG, "original json: %s", purchase.getOriginalJson());

        	// Purchases started by buy are recorded per SKU on the content rows; any other item
        	// type, such as the "subs" flow from subscribe, is handled as the all-content
        	// subscription below.
        	if (purchase.getItemType().equals("inapp")) {
	            AbstractDao.getDao(ContentDao.class).updatePurchaseStateBySku(purchase.getSku(), purchase.getPurchaseState(), purchase.getToken());
        	} else {
				ABVEnvironment.getInstance().allSubscriptionProductId = null;

	            // The purchase token keys the history, so a second callback for the same token
	            // inserts nothing more.
	            if (AbstractDao.getDao(SubscriptionHistoryDao.class).findByPurchaseToken(purchase.getToken()) == null) {
	            	SubscriptionHistoryDto dto = new SubscriptionHistoryDto();
	            	dto.packageName = purchase.getPackageName();
	            	dto.developerPayload = purchase.getDeveloperPayload();
	            	dto.orderId = purchase.getOrderId();
	            	dto.purchaseTime = purchase.getPurchaseTime();
	            	dto.purchaseState = purchase.getPurchaseState();
	            	dto.purchaseToken = purchase.getToken();
	            	dto.productId = purchase.getSku();
	            	dto.startTimeMillis = purchase.getPurchaseTime();
	            	// Expiry is set locally to one calendar month after purchaseTime via
	            	// DateTimeUtil, with allFlg 1 and sentFlg 0 so that sendHistory has an unsent
	            	// row.
	            	dto.expiryTimeMillis = DateTimeUtil.add(new Date(purchase.getPurchaseTime()), DateTimeUtil.DateUnit.Month, 1).getTime();
	            	dto.allFlg = 1;
	            	dto.sentFlg = 0;
	            	dto.delFlg = 0;

	            	AbstractDao.getDao(SubscriptionHistoryDao.class).insert(dto);

            	}
        	}

			// Runs for both item types; a failed send only shows a toast, and the content list is
			// refreshed anyway.
			try {
				AbstractLogic.getLogic(SubscriptionHistoryLogic.class).sendHistory();
			} catch (AcmsException e) {
				Logger.e(TAG, "sendHistory failed.", e);
				Toast.makeText(act, R.string.S_E_ACMS_0500, Toast.LENGTH_SHORT).show();
			} catch (NetworkDisconnectedException e) {
				Toast.makeText(act, R.string.NETWORK, Toast.LENGTH_SHORT).show();
			}

        	refreshContentList(purchase);
        }

        public void refreshContentList(Purchase purchase) {
            Logger.d(TAG, "refreshContentList: %s", act);
            if (act instanceof HomeUIActivity) {
            	((HomeUIActivity)act).refreshContentList();
            }
        }

    };

	/**
	 * Lazily created by getInstance; the instance holds the last Activity given to init until init
	 * is called again.
	 */
	private static BillingHelper instance = null;
	/**
	 * Copied from ABVEnvironment at the start of each public query and set to null after the first
	 * batch's results, so only that batch checks it.
	 */
	private String allSubscriptionProductId;

	public static synchronized BillingHelper getInstance() {
		if (instance == null) {
			instance = new BillingHelper();
		}
		return instance;
	}

	/**
	 * Cap on SKUs per asynchronous query, counting the all-subscription ID; with that ID set and
	 * 45 contents that each have a productId, batches take 19, then 20, then 6 contents.
	 */
	private static final int SKU_REQUEST_MAX = 20; 

	private BillingHelper() {
	}

	/**
	 * True before the first init and after destroy, the two states in which mHelper is null.
	 */
	public boolean requireInit() {
		return (mHelper == null);
	}

	public void init(Activity act) {
		// Disposes of any earlier helper; the flag is reset next so a query cut short by this
		// re-init does not block later queries.
		destroy();
		this.isQuerying = false;
		this.act = act;

        // The developer payload is the login ID, or a fixed value when no member is logged in.
        if (ABVDataCache.getInstance().getMemberInfo() != null) {
        	mPayload = ABVDataCache.getInstance().getMemberInfo().loginId;
        } else {
        	mPayload = "mynameisexample";
        }
        // The public key is assembled at runtime from several string resources.
        String base64EncodedPublicKey = act.getString(R.string.google_public_key1) + act.getString(R.string.google_public_key2) + act.getString(R.string.google_public_key3);

        // Create the helper, passing it our context and the public key to verify signatures with
        Logger.d(TAG, "Creating IAB helper. ");
        // The helper is tied to this Activity; listeners later show toasts and dialogs through
        // act.
        mHelper = new IabHelper(act, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Logger.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A setup failure only shows a toast; mHelper stays set, so requireInit still
                // returns false afterwards.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain(R.string.billing_error_settingup, false, result.toString());
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up.
                Log.d(TAG, "Setup successful.");
            }
        });
	}

	/**
	 * Synchronized together with the isQuerying check, so a second call made while batches are
	 * still running is logged and dropped, not queued.
	 */
	public synchronized void queryInventory(List<ContentDto> contentList) {
		if (isQuerying) {
			Logger.w(TAG, "Already querying now.");
			return;
		}

		isQuerying = true;

		this.contentList = contentList;

		/*
		 * contentListは常に1つのコンテンツに対する呼び出しがない前提（singleton）
		 */
		ArrayList<String> moreSkusList = new ArrayList<String>();

		/*
		 * 全部購読IDが取得できている場合は、リストに加える
		 */
		allSubscriptionProductId = ABVEnvironment.getInstance().allSubscriptionProductId;

		if (!StringUtil.isNullOrEmpty(allSubscriptionProductId)) {
			moreSkusList.add(allSubscriptionProductId);
		}

        queryInventory(moreSkusList);
	}

	private void queryInventory(ArrayList<String> moreSkusList) {

		queryingContentList = new ArrayList<ContentDto>();

		// Walking from the end lets remove(i) drop items without shifting the ones not yet
		// visited, so each batch takes the last items of the list.
		for (int i = contentList.size() - 1; i >= 0; i--) {

			// Checked before each item, so a batch never holds more than SKU_REQUEST_MAX SKUs, the
			// all-subscription ID included.
			if (moreSkusList.size() >= SKU_REQUEST_MAX) {
				break;
			}

			ContentDto contentDto = contentList.get(i);

			if (!StringUtil.isNullOrEmpty(contentDto.productId)) {
				moreSkusList.add(contentDto.productId);
				Logger.d(TAG, "contentDto.productId (%d): %s", i, contentDto.productId);
			}

			// Contents without a productId are still moved out, so contentList shrinks on every
			// pass and is emptied even when no SKUs are found.
			queryingContentList.add(contentDto);
			contentList.remove(i);

		}

		if (moreSkusList.isEmpty() == false) {
	        Logger.d(TAG, "Querying inventory. skuCount=%d", moreSkusList.size());

			try {
		        mHelper.queryInventoryAsync(true, moreSkusList, mGotInventoryListener);
			} catch (IllegalStateException e) {
				isQuerying = false;
				Logger.e(TAG, "queryInventoryAsync failed.", e);
				complain(R.string.billing_error_settingup, true, e.getMessage());
			}
		} else {
			// nothing left to query, so no listener will reset the flag
			isQuerying = false;
		}
	}

	/**
	 * Blocking lookup of a single SKU as an in-app item without SKU details; returns null when the
	 * inventory holds no purchase for it.
	 */
	public Purchase queryPurchae(String productId) throws IabException {
		Inventory inventory = mHelper.queryInventory(false, Arrays.asList(productId), null);

		Purchase purchase = inventory.getPurchase(productId);

		return purchase;
	}

	/**
	 * Direct synchronous pass-through that neither reads nor changes isQuerying or the content
	 * lists.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
		return mHelper.queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
	}

    public void buy(View view, String productId) {
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        Logger.d(TAG, "Buy gas button clicked.");


        // Starts the flow with the default item type and the payload chosen in init; the result
        // comes back to mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(act, productId, RC_REQUEST,
                mPurchaseFinishedListener, mPayload);
    }

    public void subscribe(View view, String productId) {
        // launch the subscription purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener

        if (!mHelper.subscriptionsSupported()) {
        	complain(R.string.billing_error_not_supported, true, "");
            return;
        }

        Logger.d(TAG, "Launching purchase flow for infinite gas subscription.");
        mHelper.launchPurchaseFlow(act,
                productId, "subs", RC_REQUEST,
                mPurchaseFinishedListener, mPayload);
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        Logger.i(TAG, "getDeveloperPayload %s", payload);

        // Exact, case-sensitive match with the payload from the latest init.
        return payload.equals(mPayload);
    }

    // We're being destroyed. It's important to dispose of the helper here!
    public void destroy() {

        Logger.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Resolves the message through act, so it needs init to have run; isAlert picks a modal dialog
     * over a short toast, and str is only logged.
     */
    void complain(int messageId, boolean isAlert, String str) {
        String message = act.getString(messageId);
        Logger.e(TAG, "Error: " + message + " " + str);
        if (isAlert) {
        	alert(message);
        } else {
        	Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
        }
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(act);
        bld.setMessage(message);
        // The button has no listener, so pressing it only closes the dialog.
        bld.setNeutralButton("OK", null);
        Logger.d(TAG, "Showing alert dialog: %s", message);
        bld.create().show();
    }

	/**
	 * Hands the Activity result to mHelper unchanged and returns its answer; it needs a helper
	 * created by init.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
