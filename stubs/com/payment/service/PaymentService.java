/*
 * Stand-in for the outside payment service (billing), which is not rebuilt here: it takes a payment
 * order and answers with a JSON result of ret_code, ret_msg and result_pay. It takes no payment and
 * answers unpaid; only a test's own call to setAnswerPaidForTest(true) makes it answer paid.
 */
package com.payment.service;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService {

    private static boolean answerPaid;

    /** For tests only: makes the service answer paid (true) or unpaid (false) from now on. */
    public static synchronized void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Answers the order with the result's JSON text. */
    public static synchronized String pay(JSONObject order, Activity activity, boolean testMode) {
        Log.i("PaymentService", "order " + order.optString("no_order") + " (test mode " + testMode + ")");
        JSONObject result = new JSONObject();
        try {
            if (answerPaid) {
                result.put("ret_code", "0000");
                result.put("ret_msg", "交易成功");
                result.put("result_pay", "SUCCESS");
            } else {
                result.put("ret_code", "9999");
                result.put("ret_msg", "未支付");
                result.put("result_pay", "FAILURE");
            }
            result.put("no_order", order.optString("no_order"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
