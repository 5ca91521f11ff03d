// Stand-in for Amazon's in-app purchasing v1 receipt of a paid item (the stand-in manager never makes one).
package com.amazon.inapp.purchasing;

public class Receipt {

	public enum ItemType { ENTITLED }

	private final String sku;
	private final ItemType itemType;
	private final String purchaseToken;

	public Receipt(String sku, ItemType itemType, String purchaseToken) {
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return itemType;
	}

	/** Only subscriptions have a period, and an ENTITLED item is none. */
	public String getSubscriptionPeriod() {
		return null;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
