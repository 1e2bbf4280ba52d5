/*
 * Reports the outcome of a balance query: four strings on success, or one reason string on
 * failure.
 */
package com.evvonix.rechargelibrary.impl;

public interface BalanceCallbackInterface {
    void onSuccess(String balance, String cardNo, String time ,String limit);

    void onFail(String reason);
}
