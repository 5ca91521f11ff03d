/*
 * Receives the Amazon in-app purchasing callbacks for an AmazonBillingService and carries each
 * purchase through to server validation. Once the SDK is available it asks for the user id, which
 * lands in GenericConsts.AMAZON_CURRENT_USER. A purchase response is handled on a background
 * PurchaseAsyncTask, which logs the receipt and calls purchaseResponse. That starts
 * LogPurshaseInServer, whose GET to validateAmazon.php decides whether the service's current
 * MozzoIssue is marked owned. The issue is read from the service each time it is needed, so
 * setMozzoIssue must be called before the purchase response arrives, and a later call changes
 * which issue the result is applied to.
 */
package com.melvarex.mozzo.service.amazonbilling;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AmazonBillingManager extends BasePurchasingObserver{

	private static final String TAG = "Amazon-IAP";

	private Context context = null;
	
	private AmazonBillingService amazonBillingService = null;

	/**
	 * Passes the service's context to the base observer and keeps it for the MozzoUID lookups that
	 * build the validation URL.
	 */
	public AmazonBillingManager(AmazonBillingService amazonBillingService) {
		super(amazonBillingService.getContext());
		this.amazonBillingService  = amazonBillingService;
		this.context = amazonBillingService.getContext();
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// Starts the user-id request; its answer arrives in onGetUserIdResponse.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" +
				getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" +
				getUserIdResponse.getUserIdRequestStatus());

		// Stores the id in a shared static field rather than on this object, so any code reading
		// GenericConsts sees the latest user.
		GenericConsts.AMAZON_CURRENT_USER = getUserIdResponse.getUserId();
	}
	
	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		super.onItemDataResponse(response);
	}
	
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" +
				purchaseResponse.getPurchaseRequestStatus());

		// Hands processing to a background task, so the receipt handling and the Flurry event run
		// off the calling thread.
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {

			PurchaseResponse purchaseResponse = params[0];
			
			// Only SUCCESSFUL does real work; ALREADY_ENTITLED reports true without validating,
			// and any other status falls out of the switch to false.
			switch (purchaseResponse.getPurchaseRequestStatus()) {

			case SUCCESSFUL:
				final Receipt receipt = purchaseResponse.getReceipt();
				// ENTITLED has no body of its own, so every item type takes the default branch;
				// that branch always returns, so control never falls into the FAILED case.
				switch (receipt.getItemType()) {
				case ENTITLED:

				default:
				printReceipt(purchaseResponse.getReceipt());
					purchaseResponse(purchaseResponse);
					return true;
				}

			case FAILED:
				Log.v(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
				return false;
			case INVALID_SKU:
				Log.v(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
				return false;
			case ALREADY_ENTITLED:
				return true;
				
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}



	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
	}

	private void printReceipt(final Receipt receipt) {
		Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
				receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
	}

	/**
	 * With a library controller present, this starts the server validation, records a Flurry
	 * "purchaseContent" event named after the current issue, and returns false; without a
	 * controller nothing is done and it returns true. PurchaseAsyncTask ignores this result.
	 */
	public boolean purchaseResponse(final PurchaseResponse purchaseResponse) {
		if (this.amazonBillingService.getLibraryController() != null) {
			LogPurshaseInServer logPurshaseInServer = new LogPurshaseInServer();
			logPurshaseInServer.execute(purchaseResponse);

			HashMap<String, String> FlurryParams = new HashMap<String, String>();
			FlurryParams.put("contentName", this.amazonBillingService.getMozzoIssue().name);
			FlurryParams.put("contentDate", this.amazonBillingService.getMozzoIssue().publicationDate);
			FlurryAgent.onEvent("purchaseContent", FlurryParams);

			return false;
		} else {
			return true;
		}
	}

	class LogPurshaseInServer extends  AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final PurchaseResponse... purchaseResponse) {
			try {
				HttpClient client = new DefaultHttpClient();
				// The query string carries the MozzoUID values for indices 0 to 4, the issue's
				// product and content ids, the receipt token with its newline characters removed,
				// the Amazon user id, the item type and the app id, all appended as they are.
				HttpGet request = new HttpGet();
				// If you add extra parameters in the url for tests delete them before going live !

				request.setURI(new URI(GenericConsts.FCCONTENTSTORE + "validateAmazon.php?"
						+ "androidid="+ MozzoUID.get(context, 0)
						+ "&telephonyid="+ MozzoUID.get(context, 1)
						+ "&wifimac="+ MozzoUID.get(context, 2)
						+ "&hiddenserial="+ MozzoUID.get(context, 3)
						+ "&serial="+ MozzoUID.get(context, 4)

						+ "&productid="+ amazonBillingService.getMozzoIssue().productId
						+ "&contentid="+ amazonBillingService.getMozzoIssue().contentId
						+ "&token="+ purchaseResponse[0].getReceipt().getPurchaseToken().replaceAll("\n", "")
						+ "&userid="+ purchaseResponse[0].getUserId()
						+ "&itemType="+ purchaseResponse[0].getReceipt().getItemType().toString()
						+ "&appid="+ GenericConsts.APP_ID));

				HttpResponse response = client.execute(request);

				// Only status 200 counts as validated; any other status returns false and leaves
				// the issue untouched, while an exception falls through to the return below.
				if (response.getStatusLine().getStatusCode() == 200) {
					return true;
				}else {
					return false;
				}

			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Avoid problems if we cannot reach the server : give the content to the user
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (result) {
				amazonBillingService.getMozzoIssue().owned = true;
				amazonBillingService.getMozzoIssue().paymentInProgress = false;
			}
		}
	}
}
