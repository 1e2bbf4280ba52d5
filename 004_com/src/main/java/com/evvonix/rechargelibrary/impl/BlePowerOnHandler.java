/*
 * Reports a BLE power-on failure for its Balance: it dismisses the wait dialog, closes the
 * connection for the type code carried in msg.what, and calls onFail when a callback is set.
 */
package com.evvonix.rechargelibrary.impl;

import android.os.Handler;
import android.os.Message;

class BlePowerOnHandler extends Handler {
    final Balance balance;

    BlePowerOnHandler(Balance balance) {
        this.balance = balance;
    }

    @Override
    public void handleMessage(Message msg) {
        balance.mDialogWaitDismiss();
        balance.mConnectImplUtil.closeConnect(balance.context, msg.what);
        if (balance.balanceCallback != null)
            balance.balanceCallback.onFail("上电失败");
    }
}
