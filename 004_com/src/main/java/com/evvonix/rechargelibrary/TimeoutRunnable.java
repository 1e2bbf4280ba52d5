package com.evvonix.rechargelibrary;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

/**
 * Runs when connecting times out. It hides loading and asks through mDialogShConnect whether to
 * retry.
 */
class TimeoutRunnable implements Runnable {
	final UnbindClickListener	outer;

	TimeoutRunnable(UnbindClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.activity.connectTypeDialogDismiss();
		String timeout = outer.activity.getResources().getString(
				CPResourceUtil.getStringId(outer.activity, "lntsdk_connection_timeout"));
		outer.activity.mDialogShConnect.setDialogText(timeout);
		outer.activity.mDialogShConnect.setDialogListener(new TimeoutDialogListener(this));
		outer.activity.mDialogShConnect.show();
	}
}
