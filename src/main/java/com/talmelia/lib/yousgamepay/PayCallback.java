package com.talmelia.lib.yousgamepay;

public interface PayCallback {
    void onPayResult(String result);

    void onPayError(int errorCode, String errorInfo);
}
