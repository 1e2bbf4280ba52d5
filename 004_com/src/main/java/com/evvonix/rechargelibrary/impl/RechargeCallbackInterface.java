/*
 * Recharge outcome callback: the balance string on success, or a reason string on failure.
 */
package com.evvonix.rechargelibrary.impl;

public interface RechargeCallbackInterface {
	public void onSuccess(String balance);

	public void onFail(String reason);
}
