package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.text.TextUtils;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.PowerUtil;

/**
 * Runs on the UI thread after a scan has set LNTReData.device. With no saved MAC it flashes the
 * LED and asks for confirmation; otherwise it powers on directly.
 */
class DeviceFoundRunnable implements Runnable {
	final Record record;
	private final Context context;

	DeviceFoundRunnable(Record o, Context context) {
		record = o;
		this.context = context;
	}

	@Override
	public void run() {
		if (TextUtils.isEmpty(record.MAC)) {
			record.led_show(record.activity, LNTReData.device);
			record.mDialogWaitDismiss();
			record.mDialogShConnect.setDialogListener(new DeviceConfirmListener(this, context));
			record.mDialogShConnect.setDialogText("您的手环是否已经点亮?");
			record.mDialogShConnect.show();
		} else {
			record.mDialogWait.setTips("正在查询请稍候...");
			record.queryRecord();
			LNTReData.MAC = LNTReData.device.getAddress().trim();
			LNTReData.putString("mac", LNTReData.MAC);
			PowerUtil.PowerOn(context, record.handler, record.activity);
		}
	}
}
