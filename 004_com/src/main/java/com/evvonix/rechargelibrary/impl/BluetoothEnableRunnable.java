/*
 * On a background thread, checks the Bluetooth adapter in a loop with no sleep or timeout until it
 * reports enabled. It then posts BLUETOOTH_ISOPEN to the Balance handler, which resumes the
 * connect step for that Balance's current typeCode.
 */
package com.evvonix.rechargelibrary.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Message;

import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.LNTReData;

class BluetoothEnableRunnable implements Runnable {

    /**
     * Held only to reach owner.balance; nothing on the LinkLovePowerOnHandler itself is called.
     */
    final LinkLovePowerOnHandler owner;

    BluetoothEnableRunnable(LinkLovePowerOnHandler owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    private final Activity activity;

    @Override
    public void run() {
        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        boolean isopen = false;
        while (true) {
            LNTReData.LntLog("LNT", "isopen = " + mBluetoothAdapter.isEnabled());
            if (mBluetoothAdapter.isEnabled()) {
                LNTReData.LntLog("LNT", "msg.what = 202");
                isopen = true;
                Message msg = new Message();
                msg.what = Const.BLUETOOTH_ISOPEN;
                owner.balance.handler.sendMessage(msg);
                break;
            }
            if (isopen)
                break;
        }
    }
}
