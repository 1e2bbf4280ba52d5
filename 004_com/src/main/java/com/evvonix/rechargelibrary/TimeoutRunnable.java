package com.evvonix.rechargelibrary;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

/**
 * Runs when connecting times out. It hides loading and asks through cache_mDialogSH whether to
 * retry.
 */
class TimeoutRunnable implements Runnable {
	final UnbindClickListener	outer;

	TimeoutRunnable(UnbindClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.activity.cancelLoading();
		String timeout = outer.activity.getResources().getString(
				CPResourceUtil.getStringId(outer.activity, "lntsdk_connection_timeout"));
		outer.activity.cache_mDialogSH.setDialogText(timeout);
		outer.activity.cache_mDialogSH.setDialogListener(new TimeoutDialogListener(this));
		outer.activity.cache_mDialogSH.show();
	}
}
