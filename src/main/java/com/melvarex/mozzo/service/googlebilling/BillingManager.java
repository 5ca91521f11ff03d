/*
 * Wraps Google Play in-app billing through an IabHelper kept in a single shared instance. Building
 * the instance starts helper setup, and a successful setup queries the inventory, whose owned SKUs
 * are cached for doUserOwnThisIssue. buyIssue launches the purchase flow from the stored context,
 * and mPurchaseFinishedListener reports the outcome to the callback held through a weak reference.
 * setBillingManagerCallback must be called before any purchase, because the listener and
 * buyIssue's failure path read that reference without a null check. disposeBillingHelper clears
 * the helper, so the next getSingletonInstance call builds a fresh instance.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.generic.GenericConsts;

import java.lang.ref.WeakReference;

public class BillingManager {
    /**
     * Held weakly, so the billing manager does not keep the callback alive; once the callback is
     * collected, purchase results are dropped without notice.
     */
    private WeakReference<BillingManagerCallback> billingManagerCallbackWeakReference;

    private static BillingManager billingManagerSingleInstance;
    public static final String BILLING_TAG = "Google Billing";
    private Context context;
    public IabHelper iabHelper; // The helper object
    /**
     * Stays null until the first successful inventory query, so ownership checks made before then
     * report false.
     */
    public Inventory inventoryOfPurchasedItems;
    static final int RC_REQUEST = 10001; // (arbitrary) request code for the purchase flow
    public static final String PACKAGE_NAME ="packageName";
    public static final String IN_APP_LIST ="in_app_list";

    public static final String STATUS ="status";
    public static final String TOKEN ="token";

    /**
     * Ignores results that arrive after disposal (iabHelper null) and keeps the old inventory when
     * the query fails. A null inventory on success is replaced by an empty one, so the loop below
     * and doUserOwnThisIssue never see null.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (iabHelper != null) {
                Log.d(BILLING_TAG, "Query inventory finished.");
                if (result.isFailure()) {
                    Log.e(BILLING_TAG,"Failed to query inventory: " + result);
                    return;
                }
                Log.d(BILLING_TAG,"Query inventory was successful.");
                if(inventory !=null) {
                    inventoryOfPurchasedItems = inventory;
                }
                else {
                    inventoryOfPurchasedItems = new Inventory();
                }
                for(String skus :inventoryOfPurchasedItems.getAllOwnedSkus()){
                     Log.e("Purchase Owned",skus);
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e(BILLING_TAG, "Purchase finished Listener: " + result + ", purchase: " + purchase);

            if(billingManagerCallbackWeakReference.get()!=null) {

                // if we were disposed of in the meantime, quit.
                if (iabHelper ==null) {
                    // Callback with failure
                    billingManagerCallbackWeakReference.get().transactionFinishedWithFailure();
                    return;
                }


                // A response code of 7 reports success here, but the checks below still run, so
                // the callback can get a second call, failure or success, for the same result.
                if(result.getResponse() == 7)
                {
                    billingManagerCallbackWeakReference.get().inAppFinishedWithSuccess(purchase);
                }

                if (result.isFailure()) {
                    Log.e(BILLING_TAG,"Error purchasing: " + result);
                    // Callback with failure
                    billingManagerCallbackWeakReference.get().transactionFinishedWithFailure();
                    result.getResponse();
                    return;
                }

                Log.d(BILLING_TAG, "Purchase successful.");


                Log.d(BILLING_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                billingManagerCallbackWeakReference.get().inAppFinishedWithSuccess(purchase);
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs; no callback method is called for consumption, whatever the result.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(BILLING_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // If we were disposed of in the meantime, quit.
            if (iabHelper == null || billingManagerCallbackWeakReference.get() ==null) return;
            if (result.isSuccess()) {
                Log.d(BILLING_TAG, "Consumption successful. Provisioning.");
            }

            Log.d(BILLING_TAG, "End consumption flow.");
        }
    };

    public void setBillingManagerCallback(BillingManagerCallback billingManagerCallback) {
        billingManagerCallbackWeakReference = new WeakReference<BillingManagerCallback>(billingManagerCallback);
    }


    public static interface BillingManagerCallback {
        public void inAppFinishedWithSuccess(Purchase purchase);
        public void transactionFinishedWithFailure();
    }

    /**
     * Builds a new instance only when none exists or its helper was disposed. Otherwise the
     * existing instance, with its cached inventory, is reused and its context replaced, so
     * buyIssue uses the context passed in last.
     */
    public static BillingManager getSingletonInstance(Context context) {
        if (billingManagerSingleInstance == null || billingManagerSingleInstance.iabHelper == null) {
            billingManagerSingleInstance = new BillingManager(context);
        }
        billingManagerSingleInstance.context = context;
        return billingManagerSingleInstance;
    }

    /**
     * Setup starts here, so each new instance runs setup again and makes a fresh inventory query.
     */
    private BillingManager(Context context) {
        this.context  = context;

        String base64EncodedPublicKey = GenericConsts.GOOGLE_APP_KEY;

        Log.d(BILLING_TAG, "Creating IAB helper.");
        iabHelper = new IabHelper(context, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        iabHelper.enableDebugLogging(true);
        setUpBillingManager();


    }

    // Starts billing setup and queries the inventory once it succeeds
    private void setUpBillingManager() {
        Log.d(BILLING_TAG, "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(BILLING_TAG,"Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(BILLING_TAG,"Problem setting up in-app billing: " + result);
                    return;
                }

                // Guards against disposeBillingHelper having run while setup was still pending.
                if (iabHelper == null) return;

                Log.d(BILLING_TAG,"Setup successful. Querying inventory.");
                iabHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Check if the user own a specific Issue
     */
    public boolean doUserOwnThisIssue(String issueSKU) {
        // Answers from the cached inventory only, with no new query; a purchase made after the
        // last query is not seen here, because the purchase listener does not update this cache.
        if (inventoryOfPurchasedItems != null) {
            for (String currentIssueSKU : inventoryOfPurchasedItems.getAllOwnedSkus()) {
                if (TextUtils.equals(currentIssueSKU, issueSKU)) {
                    return  true;
                }
            }
        }
        return false;
    }

    /**
     * The stored context is cast to Activity, so the last context given to getSingletonInstance
     * must be an Activity when this runs. Before setup is done, or after disposal, no flow starts
     * and the callback is told of failure instead.
     */
    public void buyIssue(String SkuIssue) {
        // Clear any pending async operation flag
        if(iabHelper!=null) {
            iabHelper.flagEndAsync();
        }

        String payload = "";

        if (iabHelper != null && iabHelper.mSetupDone) {
            iabHelper.launchPurchaseFlow((Activity) context, SkuIssue, RC_REQUEST, mPurchaseFinishedListener, payload);
        } else {
            if (billingManagerCallbackWeakReference.get() !=null) {
                billingManagerCallbackWeakReference.get().transactionFinishedWithFailure();
            }
        }
    }

    /** Destroys the IAB Helper **/
    public void disposeBillingHelper () {
        Log.d(BILLING_TAG, "Destroying helper.");
        // Clearing the reference also makes later listener calls and the next getSingletonInstance
        // call treat this manager as disposed.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }
}
