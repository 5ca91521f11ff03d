// Stand-in for Amazon's in-app purchasing v1 answer to an item-data request (never requested here).
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
