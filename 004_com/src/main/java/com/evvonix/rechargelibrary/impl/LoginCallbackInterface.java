package com.evvonix.rechargelibrary.impl;

/**
 * Reports a successful login with the user id the service gave and the name typed in.
 */
public interface LoginCallbackInterface {
	public void onLoginState(boolean state, String userId, String userName);
}
