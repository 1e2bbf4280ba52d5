package com.evvonix.rechargelibrary.impl;

import android.content.Context;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.PowerUtil;
import com.evvonix.rechargelibrary.view.DialogListener;

/**
 * Listener for the "is the band lit" prompt. "Yes" saves the found device's address and powers it
 * on, and "no" rescans for any device.
 */
class DeviceConfirmListener implements DialogListener {
	final DeviceFoundRunnable outer;
	private final Context context;

	DeviceConfirmListener(DeviceFoundRunnable o, Context context) {
		outer = o;
		this.context = context;
	}

	@Override
	public void positive(Object... obj) {
		outer.record.mDialogWait.setTips("正在查询请稍候...");
		outer.record.queryRecord();
		LNTReData.MAC = LNTReData.device.getAddress().trim();
		LNTReData.putString("mac", LNTReData.MAC);
		PowerUtil.PowerOn(context, outer.record.handler, outer.record.activity);
	}

	@Override
	public void negative() {
		outer.record.findDevice(context, "");
	}
}
