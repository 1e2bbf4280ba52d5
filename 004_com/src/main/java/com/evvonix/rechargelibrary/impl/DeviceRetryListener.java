package com.evvonix.rechargelibrary.impl;

import android.content.Context;

import com.evvonix.rechargelibrary.view.DialogListener;

/**
 * Retry prompt after a scan timeout. "Yes" rescans the saved MAC, and "no" reports "手环连接失败"
 * through the callback.
 */
class DeviceRetryListener implements DialogListener {
    final DeviceErrorRunnable outer;
	private final Context context;

	DeviceRetryListener(DeviceErrorRunnable o, Context context) {
		outer = o;
		this.context = context;
	}

	@Override
	public void positive(Object... obj) {
		outer.record.findDevice(context, outer.record.MAC);
	}

	@Override
	public void negative() {
		outer.record.mDialogWaitDismiss();
		outer.record.recordCallback.onFail("手环连接失败");
	}
}
