package com.evvonix.rechargelibrary.impl;

/**
 * PayControl's calls back to the screen when the watch app is missing or too old: onShow when the user
 * goes to download it, onFinish when the user declines.
 */
public interface FinishCallbackInterface {
	public void onShow();

	public void onFinish();
}
