/*
 * login hands the callback to LoginActivity through a static field and starts it; setLogin records
 * a login directly in LNTReData without any screen.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.content.Intent;

import com.evvonix.rechargelibrary.LoginActivity;
import com.evvonix.rechargelibrary.util.LNTReData;

public class LoginUtil {

	public static void login(Context c, boolean type, String userName,
			LoginCallbackInterface loginInterface) {
		LoginActivity.loginInterface = loginInterface;
		Intent intent = new Intent(c, LoginActivity.class);
		intent.putExtra("login_state", type);
		// A null name is sent as an empty string, so the "user_name" extra is never null.
		if (userName == null) {
			userName = "";
		}
		intent.putExtra("user_name", userName);
		c.startActivity(intent);
	}

	public static void setLogin(Context c, String userId) {
		// mShared is created here only when it is still null, while the other utilities reassign
		// it on every call.
		if (LNTReData.mShared == null) {
			LNTReData.mShared = c.getSharedPreferences("recharge_mac",
					Context.MODE_PRIVATE);
		}
		LNTReData.putString("UserName", userId);
		LNTReData.userid = userId;
		LNTReData.putString("Login_success", "true");
	}
}
