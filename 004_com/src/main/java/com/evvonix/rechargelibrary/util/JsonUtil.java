/*
 * Builds signed request envelopes and reads responses for the recharge service. createRequestJson
 * wraps a body string in a head holding pid, time, an MD5 sign and method, while getMethodHashMap
 * and getBodyJson help form the method and body parts. On replies, getResultCode, getResultMessage
 * and getResultBody read head.code, head.message and the Base64 body. parserString and
 * parserStringWithErrMsg pull the message out of a two-field key=value string.
 */
package com.evvonix.rechargelibrary.util;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class JsonUtil {

	/**
	 * Json解析
	 * eg: stateCode=9000&respMsg=inverfallySign
	 * @param jsonStr
	 * @return
	 */
	public static String parserString(String jsonStr) {

		String result=null;
		// 排除空数据
		if (!Verification.verificationData(jsonStr)) {

			// Only input with exactly two '&'-separated fields, each splitting on '=' into exactly
			// two parts, gives a result. For example, "stateCode=9000&respMsg=ok" gives "ok",
			// while an extra field or an '=' inside a value gives null.
			String message[] = jsonStr.split("&");

			if (null != message && message.length == 2) {
				
			
				if (!Verification.verificationData(message[0])) {

					String stateCode[] = message[0].split("=");

					if (null != stateCode && stateCode.length == 2) {

						// A non-numeric code throws NumberFormatException out of this method; any
						// numeric code other than 9000 returns null.
						int code = Integer.parseInt(stateCode[1]);

						// 成功验签
						if (9000 == code) {

							if (!Verification.verificationData(message[1])) {

								String respMsg[] = message[1].split("=");

								if (null != respMsg && respMsg.length == 2) {
									
									result=respMsg[1];

								}

							}

						}

					}

				}

			}

		}
		return result;
	}
	


	/**
	 * 生成请求head中的method数据
	 * 
	 * @param context
	 * @param resid
	 * @return
	 */
	public static HashMap<String, Object> getMethodHashMap(Context context,
			int resid) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();

		String method = context.getResources().getString(resid);

		hashMap.put("method", method);
		return hashMap;

	}

	public static String getBodyJson(HashMap<String, Object> hashMap) {
		try {
			JSONObject jsonObject = new JSONObject();
			Set<String> set = hashMap.keySet();
			for (String key : set) {
				// Each value goes through String.valueOf, so numbers become JSON strings and a
				// null value becomes "null".
				String value = String.valueOf(hashMap.get(key));
				jsonObject.put(key, value);
			}
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 请求数据
	 * 
	 * @param appId
	 * @param apiKey
	 * @param methodData
	 * @param bodyData
	 * @return
	 */
	public static String createRequestJson(String appId, String apiKey,
			String methodData, String bodyData) {
		// 生成head
		try {

			Date date = new Date();
			// The same millisecond value goes into the sign and into head.time. For example, body
			// "{}", time 1000 and key "k" are hashed as "{}1000k".
			long time = date.getTime();

			// 生成sign
			String sign = (bodyData + String.valueOf(time) + apiKey);

			// 签名加密
			sign = MD5.getMD5(sign.getBytes());

			JSONObject requesHeadData = new JSONObject();
			requesHeadData.put("pid", appId);
			requesHeadData.put("time", time);
			requesHeadData.put("sign", sign);
			requesHeadData.put("method", methodData);

			// 生成body json字符串
			JSONObject requestBodyData = new JSONObject();

			requestBodyData.put("head", requesHeadData);
			// The body is stored as a string, not as a nested object, so it is escaped inside the
			// envelope.
			requestBodyData.put("body", bodyData);

			return requestBodyData.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}

	/***
	 * 验签code
	 * 
	 * @param result
	 * @return
	 */
	public static int getResultCode(JSONObject result) {
		// Stays -1 when head or head.code is missing or is not an int, because getJSONObject and
		// getInt throw JSONException instead of returning null.
		int code = -1;
		try {

			JSONObject head = result.getJSONObject("head");

			if (null != head) {
				code = head.getInt("code");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return code;

	}

	/***
	 * 验签bodyJson
	 * 
	 * @param result
	 * @return
	 */
	public static JSONObject getResultBody(JSONObject result) {

		String body;

		try {

			body = result.getString("body");

			if (Verification.verificationData(body)) {

				return null;
			}
			byte[] data = null;

			// An empty body, as judged by Verification, returns null before decoding. Decoded text
			// that is not JSON ends in the catch and also returns null.
			data = Base64.decode(body);

			body = new String(data);

			return new JSONObject(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}

	/*****
	 * 验签message
	 * 
	 * @param result
	 * @return
	 */
	public static String getResultMessage(JSONObject result) {

		// Starts empty, so a missing head or message gives "" instead of the null returned by the
		// other readers.
		String message="";

		try {

			JSONObject head = result.getJSONObject("head");

			if (null != head) {
				message=head.getString("message");
                return message;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return message;

	}
	
	/***
	 * Json解析，不校验状态码
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static String parserStringWithErrMsg(String jsonStr) {

		String result=null;
		// 排除空数据
		if (!Verification.verificationData(jsonStr)) {

			String message[] = jsonStr.split("&");

			if (null != message && message.length == 2) {
				
			
				if (!Verification.verificationData(message[0])) {

					String stateCode[] = message[0].split("=");

					if (null != stateCode && stateCode.length == 2) {

						// The parsed code is discarded, but a non-numeric code still throws. Any
						// code returns the message, so "stateCode=6001&respMsg=fail" gives "fail".
						Integer.parseInt(stateCode[1]);

						if (!Verification.verificationData(message[1])) {

							String respMsg[] = message[1].split("=");

							if (null != respMsg && respMsg.length == 2) {

								result=respMsg[1];

							}

						}

					}

				}

			}

		}
		return result;
	}
	
}
