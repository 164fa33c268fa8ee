/*
 * Parses the order text, hands it with the activity and the test flag to PaymentService.pay, and
 * posts the returned text to the caller's handler.
 */
package com.fentaria.android.signing;

import android.app.Activity;
import android.os.Handler;

import com.payment.service.PaymentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the server's payment order to the payment service and relays the service's JSON result
 * (ret_code, ret_msg, result_pay) to a handler.
 */
public class PaymentSubmitter {

    /**
     * Returns false when the order is not a JSON object. Otherwise the order goes to the payment
     * service and its result text is sent to the handler as message what (in obj), and true is
     * returned.
     */
    public boolean submit(String order, Handler handler, int what, Activity activity, boolean testMode) {
        JSONObject orderObj;
        try {
            orderObj = new JSONObject(order);
        } catch (JSONException e) {
            return false;
        }
        // pay returns its result text directly, so submit blocks the calling thread for as long as
        // pay runs.
        String result = PaymentService.pay(orderObj, activity, testMode);
        // obtainMessage takes a pooled Message; the handler receives it on its own looper's
        // thread, which need not be the caller's.
        handler.sendMessage(handler.obtainMessage(what, result));
        return true;
    }
}
