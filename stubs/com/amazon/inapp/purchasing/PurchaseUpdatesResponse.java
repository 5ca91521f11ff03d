// Stand-in for Amazon's in-app purchasing v1 answer to a purchase-updates request (never requested here).
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
}
