/*
 * Two static helpers for payment results: one turns the service's result text into a JSONObject
 * without ever throwing, and one shows a one-button alert.
 */
package com.fentaria.android.signing;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the payment service's result and shows messages about it.
 */
public class PaymentHelper {

    /** The result text as a JSONObject; an empty one when the text is not a JSON object. */
    public static JSONObject parseResult(String result) {
        try {
            // Text that is not a JSON object, such as an array or plain words, throws
            // JSONException and yields an empty object, so callers find missing keys instead of
            // catching an exception.
            return new JSONObject(result);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Shows the titled message with the icon and a confirm button. */
    public static void showDialog(Context context, String title, String message, int iconId) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(iconId)
                .setPositiveButton("确认", null)
                .show();
    }
}
