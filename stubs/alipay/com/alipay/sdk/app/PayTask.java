/*
 * Stand-in for the Alipay SDK's PayTask, which no registry serves. It pays nothing. Like the real
 * one, pay() blocks while the player is in Alipay; here it waits for the answer that a test's own
 * call to answer() gives, and answers unpaid (6001, cancelled) when none comes within ten seconds.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PayTask {
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

    public PayTask(Activity activity) {
    }

    /** Sets the resultStatus of the next pay(); only tests call this. */
    public static void answer(String resultStatus) {
        answers.add(resultStatus);
    }

    public String pay(String orderInfo) {
        String status = null;
        try {
            status = answers.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (status == null) {
            status = "6001";
        }
        return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
    }
}
