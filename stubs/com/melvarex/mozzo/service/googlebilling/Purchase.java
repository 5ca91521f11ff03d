// Stand-in for a paid Google Play in-app purchase (the stand-in IabHelper never makes one).
package com.melvarex.mozzo.service.googlebilling;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String token;

    public Purchase(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase " + sku + " (order " + orderId + ")";
    }
}
