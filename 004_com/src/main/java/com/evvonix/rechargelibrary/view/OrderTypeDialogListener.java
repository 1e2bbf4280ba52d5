/*
 * Five no-argument callbacks, one for each outcome an implementer handles.
 */
package com.evvonix.rechargelibrary.view;

public interface OrderTypeDialogListener {
	void rechargeSuccess();
	void orderPaySuccess();
	void watch();
	void oma();
	void linkLove();
}
