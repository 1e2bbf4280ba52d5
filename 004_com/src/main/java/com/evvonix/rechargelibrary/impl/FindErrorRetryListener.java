/*
 * Handles the answer to the connection-timeout prompt for a balance query: yes rescans with the
 * Balance's saved MAC, or any device when it is empty; no dismisses the wait dialog and calls
 * onFail.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;

import com.evvonix.rechargelibrary.view.DialogListener;

class FindErrorRetryListener implements DialogListener {
    final FindErrorRunnable owner;

    FindErrorRetryListener(FindErrorRunnable owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    private final Context context;

    @Override
    public void positive(Object... key) {
        owner.outer.balance.findDevice(context, Balance.getMac(owner.outer.balance));
    }

    @Override
    public void negative() {
        owner.outer.balance.mDialogWaitDismiss();
        owner.outer.balance.balanceCallback.onFail("手环连接失败");
    }
}
