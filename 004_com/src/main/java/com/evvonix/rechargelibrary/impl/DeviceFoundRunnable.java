/*
 * Built through one of two constructors, each leaving the other owner null. run takes the record
 * branch when record is set and otherwise works on outer.balance, so outer must be non-null there.
 * Both branches read LNTReData.device without a null check and end either in the confirm prompt
 * answered by DeviceConfirmListener or in PowerUtil.PowerOn with the owner's handler.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.text.TextUtils;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.PowerUtil;

/**
 * Runs once a wristband is found, for a balance query (outer) or a record query (record). Requires
 * LNTReData.device to be set. With no saved MAC, the user confirms the lit device first; otherwise
 * the query proceeds at once.
 */
class DeviceFoundRunnable implements Runnable {
    final BlePowerOnHandler outer;
    final Record record;

    DeviceFoundRunnable(BlePowerOnHandler outer, Context context) {
        this.outer = outer;
        this.record = null;
        this.context = context;
    }

    DeviceFoundRunnable(Record record, Context context) {
        this.outer = null;
        this.record = record;
        this.context = context;
    }

    private final Context context;

    @Override
    public void run() {
        if (record != null) {
            runRecord();
            return;
        }
        // With no saved MAC, the LED is flashed and the wait dialog is replaced by the confirm
        // prompt; the address is saved only after the user answers yes.
        if (TextUtils.isEmpty(Balance.getMac(outer.balance))) {
            Balance.ledShow(outer.balance, outer.balance.activity, LNTReData.device);
            outer.balance.mDialogWaitDismiss();
            Balance.getDialogShConnect(outer.balance).setDialogListener(new DeviceConfirmListener(this, context));
            Balance.getDialogShConnect(outer.balance).setDialogText("您的手环是否已经点亮?");
            Balance.getDialogShConnect(outer.balance).show();
        } else {
            Balance.getDialogWait(outer.balance).setTips("正在查询请稍候...");
            outer.balance.mDialogWaitShow();
            // A saved MAC is refreshed from the found device's trimmed address, and power-on
            // starts at once.
            LNTReData.MAC = LNTReData.device.getAddress().trim();
            LNTReData.putString("mac", LNTReData.MAC);
            PowerUtil.PowerOn(context, outer.balance.handler, outer.balance.activity);
        }
    }

	private void runRecord() {
		// Mirrors the balance branch using the Record's own MAC, dialogs and handler, with the
		// same confirm-or-proceed choice.
		if (TextUtils.isEmpty(record.MAC)) {
			record.led_show(record.activity, LNTReData.device);
			record.mDialogWaitDismiss();
			record.mDialogShConnect.setDialogListener(new DeviceConfirmListener(this, context));
			record.mDialogShConnect.setDialogText("您的手环是否已经点亮?");
			record.mDialogShConnect.show();
		} else {
			record.mDialogWait.setTips("正在查询请稍候...");
			record.mDialogWaitShow();
			LNTReData.MAC = LNTReData.device.getAddress().trim();
			LNTReData.putString("mac", LNTReData.MAC);
			PowerUtil.PowerOn(context, record.handler, record.activity);
		}
	}
}
