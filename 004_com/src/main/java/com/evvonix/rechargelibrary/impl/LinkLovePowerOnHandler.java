/*
 * Reports a LinkLove power-on failure for its Balance: it dismisses the wait dialog, closes the
 * LinkLove connection and calls onFail, reading nothing from the message.
 */
package com.evvonix.rechargelibrary.impl;

import android.os.Handler;
import android.os.Message;

class LinkLovePowerOnHandler extends Handler {
    final Balance balance;

    LinkLovePowerOnHandler(Balance balance) {
        this.balance = balance;
    }

    @Override
    public void handleMessage(Message msg) {
        balance.mDialogWaitDismiss();
        balance.mConnectImplUtil.closeLinkLoveConnect(balance.context);
        balance.balanceCallback.onFail("上电失败");
    }
}
