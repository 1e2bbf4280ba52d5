/*
 * Waits on the thread that runs it until the Bluetooth adapter reports enabled. It then sends one
 * Const.BLUETOOTH_ISOPEN message to the handler of the ConnectionActivity held by the
 * FindDeviceClickListener.
 */
package com.evvonix.rechargelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Message;

import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.LNTReData;

class BluetoothEnableWaiter implements Runnable {
	final FindDeviceClickListener	outer;

	BluetoothEnableWaiter(FindDeviceClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		BluetoothManager bluetoothManager = (BluetoothManager) outer.activity.activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		boolean isopen = false;
		// Polls isEnabled with no delay and logs on every pass; the loop ends only through the
		// return after the message is sent.
		do {
			LNTReData.LntLog("LNT", "isopen = " + bluetoothAdapter.isEnabled());
			if (bluetoothAdapter.isEnabled()) {
				LNTReData.LntLog("LNT", "msg.what = 202");
				isopen = true;
				Message msg = new Message();
				msg.what = Const.BLUETOOTH_ISOPEN;
				outer.activity.handler.sendMessage(msg);
				return;
			}
		} while (!isopen);
	}
}
