/*
 * When run, dismisses the owning Record's wait dialog and reuses its shared prompt as a
 * connection-timeout retry, with a DeviceRetryListener bound to this runnable's context handling
 * the answer.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;

class DeviceErrorRunnable implements Runnable {
    final Record record;
	private final Context context;

	DeviceErrorRunnable(Record record, Context context) {
		this.record = record;
		this.context = context;
	}

	@Override
	public void run() {
		record.mDialogWaitDismiss();
		record.mDialogShConnect.setDialogText("连接超时是否重新连接?");
		record.mDialogShConnect.setDialogListener(new DeviceRetryListener(this, context));
		record.mDialogShConnect.show();
	}
}
