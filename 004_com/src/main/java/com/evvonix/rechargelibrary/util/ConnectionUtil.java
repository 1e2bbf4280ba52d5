/*
 * Starts the wristband connection flow from an Activity. setBluetooth checks the API level and
 * adapter state, showing a toast or asking the system to enable Bluetooth, and Connection calls
 * findDevice only when Bluetooth is already on. findDevice creates a ShowLight whose showTip
 * override posts ShowTipRunnable to the UI thread to ask whether the band is lit. led_show asks a
 * QuinticDevice to flash its LED and passes each callback event to the UI thread.
 */
package com.evvonix.rechargelibrary.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.paycloud.quinticble.QuinticCallback;
import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticException;

public class ConnectionUtil {

	public static void Connection(Context context, Activity activity,
			String title) {
		
		
		// When setBluetooth returns false after sending the enable request, the search does not
		// start here, and nothing in this class starts it after the user answers the prompt.
		if (setBluetooth(activity, context)) {
			findDevice(context, activity, "");
		}

	}

	static public void findDevice(Context mContext, Activity activity,
			String title) {
		// showTip posts its work through activity.runOnUiThread, so the dialog is built on the UI
		// thread whichever thread calls showTip.
		new ShowLight(activity, mContext) {
			@Override
			public void showTip(Context context, final Activity activity) {
				// 询问手环是否已点亮
				activity.runOnUiThread(new ShowTipRunnable(context, activity));
			}
		};
	}

	/*
	 * 点亮
	 */
	public void led_show(final Activity activity, final QuinticDevice device) {
		QuinticCallback<Void> callback = new QuinticCallback<Void>() {
			@Override
			public void onComplete(Void result) {
				super.onComplete(result);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});

			}

			@Override
			public void onError(QuinticException e) {
				super.onError(e);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});

			}

			@Override
			public void onProgress(int total_progress) {
				super.onProgress(total_progress);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

		};

		device.flashLed(callback);
	}

	@SuppressLint("NewApi")
	public static boolean setBluetooth(Activity mactivity, Context mContext) {

		BluetoothManager mBluetoothManager;
		BluetoothAdapter mBluetoothAdapter;
		mBluetoothManager = (BluetoothManager) mactivity
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		// API level 18 is Android 4.3, the release that added BluetoothManager; below it the
		// method shows a toast and returns false.
		if (LNTReData.getSDKVersionNumber() < 18) {
			showToast(mContext, "此功能要求 Android 4.3以上版本");

			return false;
		}
		if (mBluetoothAdapter == null) {
			showToast(mContext, "该设备不支持蓝牙");

			return false;
		}

		if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
			return true;
		}

		// 未打开蓝牙
		if (!mBluetoothAdapter.isEnabled()) {

			// The Activity's onActivityResult receives request code 1 for this prompt; false is
			// returned because Bluetooth is not on yet.
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mactivity.startActivityForResult(enableBtIntent, 1);

			return false;

		}
		return true;
	}

	private static void showToast(Context mContext, String string) {
		Toast toast = Toast.makeText(mContext, string, Toast.LENGTH_LONG);
		toast.show();
	}

}
