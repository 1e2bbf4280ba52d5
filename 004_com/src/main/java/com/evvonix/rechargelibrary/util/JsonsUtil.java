/*
 * Reads one top-level field of a JSON string as text and logs it; returns "" when parsing fails or
 * the key is missing.
 */
package com.evvonix.rechargelibrary.util;

import org.json.JSONObject;

public class JsonsUtil {

	/***
	 * 从Json中取出指定字段的值
	 */
	public static String json_info(String json, String key) {
		String value = "";
		try {
			JSONObject jsonObj = new JSONObject(json);
			value = jsonObj.getString(key);
			LNTReData.LntLog("LNT", value);
		} catch (Exception e) {
		}
		return value;

	}

}
