package com.evvonix.rechargelibrary.util;

import android.app.Activity;
import android.content.Context;

import cn.paycloud.quinticble.QuinticCallback;
import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticDeviceFactory;
import cn.paycloud.quinticble.QuinticException;

/**
 * 查找附近的手环并点亮，点亮后由 showTip 询问用户手环是否已点亮。
 * 找到的手环存入 LNTReData.device。
 */
public abstract class ShowLight {

	public ShowLight(final Activity activity, final Context context) {
		if (LNTReData.quinticDeviceFactory == null) {
			LNTReData.quinticDeviceFactory = QuinticDeviceFactory.getInstance(context);
		}
		LNTReData.quinticDeviceFactory.findDevice(new QuinticCallback<QuinticDevice>() {
			@Override
			public void onComplete(QuinticDevice device) {
				super.onComplete(device);
				LNTReData.device = device;
				device.flashLed(new QuinticCallback<Void>() {
					@Override
					public void onComplete(Void result) {
						super.onComplete(result);
						showTip(context, activity);
					}

					@Override
					public void onError(QuinticException exception) {
						super.onError(exception);
						LNTReData.LntLog("LNT", "点亮失败 " + exception.getMessage());
					}
				});
			}

			@Override
			public void onError(QuinticException exception) {
				super.onError(exception);
				LNTReData.LntLog("LNT", "查找手环失败 " + exception.getMessage());
			}
		});
	}

	public abstract void showTip(Context context, Activity activity);
}
