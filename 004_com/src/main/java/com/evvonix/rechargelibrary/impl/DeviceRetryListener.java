/*
 * Handles that retry prompt: the positive answer rescans through Record.findDevice with the
 * Record's saved MAC field, and the negative one dismisses the wait dialog and reports failure to
 * the Record's callback.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;

import com.evvonix.rechargelibrary.view.DialogListener;

class DeviceRetryListener implements DialogListener {
    final DeviceErrorRunnable owner;
	private final Context context;

	DeviceRetryListener(DeviceErrorRunnable owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	@Override
	public void positive(Object... obj) {
		owner.record.findDevice(context, owner.record.MAC);
	}

	@Override
	public void negative() {
		owner.record.mDialogWaitDismiss();
		owner.record.recordCallback.onFail("手环连接失败");
	}
}
