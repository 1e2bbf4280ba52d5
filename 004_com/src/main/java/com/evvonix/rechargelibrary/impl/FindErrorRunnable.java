/*
 * Shows the connection-timeout retry prompt on the Balance reached through outer, after dismissing
 * its wait dialog. The answer goes to a FindErrorRetryListener linked back to this runnable.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;

class FindErrorRunnable implements Runnable {
    final BlePowerOnHandler outer;

    FindErrorRunnable(BlePowerOnHandler outer, Context context) {
        this.outer = outer;
        this.context = context;
    }

    private final Context context;

    @Override
    public void run() {
        outer.balance.mDialogWaitDismiss();
        Balance.getDialogShConnect(outer.balance).setDialogText("连接超时是否重新连接?");
        Balance.getDialogShConnect(outer.balance).setDialogListener(new FindErrorRetryListener(this, context));
        Balance.getDialogShConnect(outer.balance).show();
    }
}
