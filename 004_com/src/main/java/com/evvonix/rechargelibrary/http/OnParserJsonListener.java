package com.evvonix.rechargelibrary.http;

import org.json.JSONObject;

/**
 * Receives the reply of CallWebServiceAsyncTask: the parsed JSON, or a failure when there was no reply.
 */
public interface OnParserJsonListener {
	public void getJsonString(JSONObject jsonObject);

	public void getJsonStringFail();
}
