/*
 * Base response handler for the API calls: it logs raw replies and failures and shows Toasts built
 * from the server's msg field or from string resources, using the application instance as context.
 * Both parseResponse and onFailure read the body as an ApiModels.ObjectResponse and look only at
 * isSuccess and msg. parseResponse always returns null, so the typed response passed to onSuccess
 * is null and success handling has to work from responseString.
 */
package com.fentaria.android.api;

import android.widget.Toast;

import com.fentaria.android.R;
import com.fentaria.android.activity.CfbbApplication;
import com.fentaria.android.util.LogUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.io.IOException;
import java.util.Iterator;

import org.apache.http.Header;

public class JsonResponseHandler<T> extends BaseJsonHttpResponseHandler<T> {

	/**
	 * Does nothing; a reply is acted on only where this method is overridden.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString, T response) {
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString,
			T errorResponse) {
		
		String debugString = "arg0: " + statusCode;
		if (throwable.getMessage() != null)
		{
			debugString += (" exception: " + throwable.getMessage());
		}

		if (responseString != null)
		{
			debugString += (" result: " + responseString);
		}

		LogUtils.logInfo("BaseHttpResponseHandler onFailure", debugString);
		
		// A status of 0 means no HTTP response arrived, and this handler reports that as a timeout
		// whatever the throwable was.
		if (statusCode == 0) {
			showToastResource(R.string.http_fail_timeout);
		} else {
			if (responseString != null) {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					JsonParser jp = new JsonFactory().createParser(responseString);
					Iterator<ApiModels.ObjectResponse> messageIterator = objectMapper.readValues(jp, ApiModels.ObjectResponse.class);
					// Only the first JSON value in the body is read.
					ApiModels.ObjectResponse response = messageIterator.next();
					// A parsed reply whose isSuccess is true shows no toast here, even though the
					// request failed at the HTTP level.
					if (response != null && !response.isSuccess) {
						if (response.msg != null && !response.msg.equals("")) {
							showToast(response.msg);
						} else {
							showToastResource(R.string.http_fail_serverfail);
						}
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
					showToastResource(R.string.http_fail_serverfail);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
					showToastResource(R.string.http_fail_serverfail);
				} catch (IOException e) {
					e.printStackTrace();
					showToastResource(R.string.http_fail_serverfail);
				} catch (Exception e) {
					e.printStackTrace();
					showToastResource(R.string.http_fail_serverfail);
				}
			} else {
				showToastResource(R.string.http_fail_serverfail);
			}
		}
	}

	@Override
	protected T parseResponse(String rawJsonData, boolean isFailure)
			throws Throwable {
		
		if (rawJsonData != null)
		{
			LogUtils.logInfo("BaseHttpResponseHandler parseResponse", rawJsonData);
			// Parse errors here are swallowed silently, unlike in onFailure, and isFailure is
			// never consulted.
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				JsonParser jp = new JsonFactory().createParser(rawJsonData);
				Iterator<ApiModels.ObjectResponse> messageIterator = objectMapper.readValues(jp, ApiModels.ObjectResponse.class);
				ApiModels.ObjectResponse response = messageIterator.next();
				if (response != null) {
					// A non-empty msg is shown even when isSuccess is true, so successful replies
					// that carry a message also toast. The generic failure text appears only when
					// msg is empty and isSuccess is false.
					if (response.msg != null && !response.msg.equals("")) {
						showToast(response.msg);
					} else if (!response.isSuccess) {
						showToastResource(R.string.http_fail_serverfail);
					}
				}
			} catch (Exception e) {
			}
		}
		
		return null;
	}
	
	private void showToastResource(int resId) {
		Toast.makeText(CfbbApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
	}

	private void showToast(String msg) {
		Toast.makeText(CfbbApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}
}
