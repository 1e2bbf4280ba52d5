package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.text.TextUtils;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.PowerUtil;

/**
 * Runs once a wristband is found. Requires LNTReData.device to be set. With no saved MAC, the user
 * confirms the lit device first; otherwise the query proceeds at once.
 */
class DeviceFoundRunnable implements Runnable {
    final BlePowerOnHandler outer;

    DeviceFoundRunnable(BlePowerOnHandler outer, Context context) {
        this.outer = outer;
        this.context = context;
    }

    private final Context context;

    @Override
    public void run() {
        if (TextUtils.isEmpty(Balance.getMac(outer.balance))) {
            Balance.ledShow(outer.balance, outer.balance.activity, LNTReData.device);
            outer.balance.mDialogWaitDismiss();
            Balance.getDialogShConnect(outer.balance).setDialogListener(new DeviceConfirmListener(this, context));
            Balance.getDialogShConnect(outer.balance).setDialogText("您的手环是否已经点亮?");
            Balance.getDialogShConnect(outer.balance).show();
        } else {
            Balance.getDialogWait(outer.balance).setTips("正在查询请稍候...");
            outer.balance.connectLinkLove();
            // Saving the address lets later queries find this device directly.
            LNTReData.MAC = LNTReData.device.getAddress().trim();
            LNTReData.putString("mac", LNTReData.MAC);
            PowerUtil.PowerOn(context, outer.balance.handler, outer.balance.activity);
        }
    }
}
