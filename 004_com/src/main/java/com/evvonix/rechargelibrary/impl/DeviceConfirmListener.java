/*
 * Answers the lit-wristband prompt for whichever query owns the DeviceFoundRunnable, checking
 * owner.record first because each constructor of the runnable leaves the other owner null. Both
 * branches need LNTReData.device to already hold the found device. Yes stores the trimmed address
 * as "mac" before powering on, so a later balance query loads it into MAC and skips this prompt.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.PowerUtil;
import com.evvonix.rechargelibrary.view.DialogListener;

/**
 * Handles the "is your wristband lit?" answer, for a balance or a record query. Yes saves the
 * found device's address and powers it on; no rescans for any device.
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
        if (owner.record != null) {
            owner.record.mDialogWait.setTips("正在查询请稍候...");
            owner.record.mDialogWaitShow();
            LNTReData.MAC = LNTReData.device.getAddress().trim();
            LNTReData.putString("mac", LNTReData.MAC);
            PowerUtil.PowerOn(context, owner.record.handler, owner.record.activity);
            return;
        }
        // The balance path reaches its Balance through owner.outer, and the power-on outcome goes
        // to that Balance's handler.
        Balance.getDialogWait(owner.outer.balance).setTips("正在查询请稍候...");
        owner.outer.balance.mDialogWaitShow();
        LNTReData.MAC = LNTReData.device.getAddress().trim();
        LNTReData.putString("mac", LNTReData.MAC);
        PowerUtil.PowerOn(context, owner.outer.balance.handler, owner.outer.balance.activity);
    }

    @Override
    public void negative() {
        if (owner.record != null) {
            owner.record.findDevice(context, "");
            return;
        }
        // The empty MAC makes Balance.findDevice scan for any device, not the saved one.
        owner.outer.balance.findDevice(context, "");
    }
}
