package com.evvonix.rechargelibrary.impl;

/**
 * Tells a running job that its host screen has closed, so late results are dropped.
 */
public interface CloseCallbackInterface {
	public void onClose();
}
