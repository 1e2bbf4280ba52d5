/*
 * Outcome callback: onSuccess carries no data, and onFail carries a reason text.
 */
package com.evvonix.rechargelibrary.impl;

public interface AppRegisterCallbackInterface {
	public void onSuccess();

	public void onFail(String reason);
}
