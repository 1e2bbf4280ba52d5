package com.evvonix.rechargelibrary.util;

import org.json.JSONObject;

public class JsonsUtil {

	/***
	 * 从Json中取出指定字段的值
	 */
	public static String json_info(String json, String code) {
		String name = "";
		try {
			JSONObject jsonObj = new JSONObject(json);
			name = jsonObj.getString(code);
			LNTReData.LntLog("LNT", name);
		} catch (Exception e) {
		}
		return name;

	}

}
