// Stand-in for Amazon's in-app purchasing v1 manager: no Appstore here, so the user is a fixed stand-in and no purchase is paid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

public final class PurchasingManager {

	/** The user that every user-id request answers with. */
	static final String USER_ID = "stand-in-user";

	private static BasePurchasingObserver observer;
	private static int requestCount;

	private PurchasingManager() {}

	/** Reports the SDK available (in sandbox mode) to the observer. */
	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			@Override
			public void run() {
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		final BasePurchasingObserver answered = observer;
		if (answered != null) {
			post(new Runnable() {
				@Override
				public void run() {
					answered.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
				}
			});
		}
		return requestId;
	}

	/** Answers FAILED: nothing can be paid here. */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		final BasePurchasingObserver answered = observer;
		if (answered != null) {
			post(new Runnable() {
				@Override
				public void run() {
					answered.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID, null, PurchaseResponse.PurchaseRequestStatus.FAILED));
				}
			});
		}
		return requestId;
	}

	private static synchronized String nextRequestId() {
		return "request-" + (++requestCount);
	}

	/** The SDK answers on the main thread, after the request call has returned. */
	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
