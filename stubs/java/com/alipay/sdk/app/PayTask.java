/*
 * Billing stand-in for Alipay's PayTask, which no public registry serves. It pays nothing: payV2
 * answers unpaid (resultStatus 6001, cancelled by the user) unless a test has called
 * answerPaidForTest(true), in which case it answers resultStatus 9000.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean answerPaid = false;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes payV2 answer paid (true) or unpaid (false). */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (answerPaid) {
            result.put("resultStatus", "9000");
            result.put("result", "{\"order\":\"" + orderInfo.replace("\"", "'") + "\"}");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "stand-in: not paid");
        }
        return result;
    }
}
