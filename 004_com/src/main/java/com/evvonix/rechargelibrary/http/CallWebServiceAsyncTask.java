/*
 * Runs a web-service call on a background thread and hands the result, parsed as JSON, to a
 * listener on the main thread. doInBackground takes the method name from the first map's "method"
 * entry and the request body from the second map, then passes both to
 * LntCallWebService.callWebService. In onPostExecute a null result calls the listener's failure
 * callback and always shows a long toast. Text that will not parse as JSON does the same, but only
 * when a listener is set.
 */
package com.evvonix.rechargelibrary.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evvonix.rechargelibrary.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据参数方法调用服务
 * 
 */
public class CallWebServiceAsyncTask extends AsyncTask<HashMap<String, Object>, Void, String> {
	private Context mContext;
	/**
	 * Since -1 is not positive, callWebService builds its transport without a timeout.
	 */
	private int timeout = -1;

	private OnParserJsonListener onParserJsonListener;

	public CallWebServiceAsyncTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected String doInBackground(HashMap<String, Object>... params) {
		// Exactly two maps are required, as in execute(methodMap, bodyMap); any other count throws
		// on the background thread.
		if (params.length != 2) {
			throw new RuntimeException("参数数量不对");
		}
		HashMap<String, Object> hashMap = params[0];
		String method = (String)hashMap.get("method");
		HashMap<String, Object> rMap = params[1];
		return LntCallWebService.callWebService(mContext, method, rMap, timeout);
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i("NFC", "CallWebServiceAsyncTask result = "+result);
		if (result != null) {
			if (onParserJsonListener != null) {
				try {
					// A result that is not valid JSON counts as a failed call.
					JSONObject json = new JSONObject(result);
					onParserJsonListener.getJsonString(json);
				} catch (JSONException e) {
					e.printStackTrace();
					onParserJsonListener.getJsonStringFail();
					ToastUtil.showToastLong(mContext, "lntsdk_date_get_fail");
				}
			}
		} else {
			if (onParserJsonListener != null) {
				onParserJsonListener.getJsonStringFail();
			}
			ToastUtil.showToastLong(mContext, "lntsdk_date_get_fail");
		}
	}

	public void setOnParserJsonListener(OnParserJsonListener onParserJsonListener) {
		this.onParserJsonListener = onParserJsonListener;
	}

}
