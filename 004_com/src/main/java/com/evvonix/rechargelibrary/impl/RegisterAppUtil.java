package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvonix.rechargelibrary.http.LNTReHttpClient;
import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;

public class RegisterAppUtil {
	/** The registerApp resultcode of a certified app. */
	private static final String CERTIFIED = "0";

	/**
	 * Certifies the app with the recharge server. The answer sets LNTReData.app_register, which gates
	 * balance, records, top-up, register and complaint calls; anything but a certified resultcode,
	 * including no answer, clears it.
	 */
	public static void registerApp(Context context, String packagename, String appmd5, String sign,
			final AppRegisterCallbackInterface callback) {
		LNTReData.post_input[0] = LntCzPacketAnalyze.AppRegister(new String[] { LNTReData.platform, packagename, appmd5, sign });
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				LNTReData.app_register = msg.what == Const.APP_REGISTER_CODE && CERTIFIED.equals(msg.obj);
				if (LNTReData.app_register) {
					callback.onSuccess();
				} else {
					callback.onFail(msg.what == Const.APP_REGISTER_CODE || msg.obj == null ? "app未认证或认证失败" : msg.obj.toString());
				}
			}
		};
		new LNTReHttpClient().post_connect(context, handler, Const.APP_REGISTER);
	}
}
