/*
 * Answers the timeout dialog shown by TimeoutRunnable. Retry calls findDevice with the activity's
 * current MAC. Cancel dismisses the loading dialog and reports the connection_fail text.
 */
package com.evvonix.rechargelibrary;

import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.view.DialogListener;

class TimeoutDialogListener implements DialogListener {
	final TimeoutRunnable	runnable;

	TimeoutDialogListener(TimeoutRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void positive(Object... obj) {// 重新尝试连接
		runnable.outer.activity.findDevice(runnable.outer.activity.MAC);
	}

	@Override
	public void negative() {// 连接失败并退出
		runnable.outer.activity.connectTypeDialogDismiss();
		String connection_fail = runnable.outer.activity.getResources().getString(
				CPResourceUtil.getStringId(runnable.outer.activity, "lntsdk_connection_fail"));
		// The activity finishes only when a callback is registered; without one, nothing is
		// reported and it stays open.
		if (ConnectionActivity.rechargeCallback != null) {
			ConnectionActivity.rechargeCallback.onFail(connection_fail);
			runnable.outer.activity.finish();
		}

	}
}
