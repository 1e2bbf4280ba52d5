package com.evvonix.rechargelibrary.impl;

import android.content.Context;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.PowerUtil;
import com.evvonix.rechargelibrary.view.DialogListener;

/**
 * Handles the "is your wristband lit?" answer. Yes saves the found device's address and powers it
 * on.
 */
class DeviceConfirmListener implements DialogListener {
    final DeviceFoundRunnable owner;

    DeviceConfirmListener(DeviceFoundRunnable owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    private final Context context;

    @Override
    public void positive(Object... key) {
        Balance.getDialogWait(owner.outer.balance).setTips("正在查询请稍候...");
        owner.outer.balance.connectLinkLove();
        LNTReData.MAC = LNTReData.device.getAddress().trim();
        LNTReData.putString("mac", LNTReData.MAC);
        PowerUtil.PowerOn(context, owner.outer.balance.handler, owner.outer.balance.activity);
    }

    @Override
    public void negative() {
        // No rescans without an address, so another nearby device can be found.
        owner.outer.balance.findDevice(context, "");
    }
}
