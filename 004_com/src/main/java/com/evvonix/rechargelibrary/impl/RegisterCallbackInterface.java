package com.evvonix.rechargelibrary.impl;

/**
 * Reports a successful registration.
 */
public interface RegisterCallbackInterface {
	public void onRegisterState();
}
