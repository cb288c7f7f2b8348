package com.talmelia.lib.yousgamepay;

public interface OrderCallback {
    void onOrderCreated(String orderId, String charge);
}
