/*
 * Queries a wearable's stored transaction records over one of several links chosen by typeCode,
 * and returns them to a RecordCallbackInterface as a list of date, amount and type maps sorted by
 * descending date string. queryRecord and queryBleRecord store the caller's state, register this
 * object as RecordUtil.closeInterface, fill the sixteen zl_str commands and start connecting. Each
 * later step continues asynchronously through the handler, the two power-failure handlers or
 * dialog listeners that call back into this object. Read results land in shared LNTReData arrays,
 * which getListItems turns into the list. onClose nulls activity, after which the handler and
 * findDevice's scan callbacks drop their work.
 */
package com.evvonix.rechargelibrary.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.paycloud.quinticble.QuinticCallback;
import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticDeviceFactory;
import cn.paycloud.quinticble.QuinticException;

import com.evvonix.connectfactorylibrary.ConnectReturnImpl;
import com.evvonix.rechargelibrary.util.ConnectImplUtil;
import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.DialogWait;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.OMAUtil;
import com.evvonix.rechargelibrary.util.PayControl;
import com.evvonix.rechargelibrary.util.PowerUtil;
import com.evvonix.rechargelibrary.util.WatchUtil;
import com.evvonix.rechargelibrary.view.DialogCollections;
import com.evvonix.rechargelibrary.view.DialogListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one query at a time: each queryRecord or queryBleRecord call overwrites the fields, so a
 * second query started before the first reports takes over the callback and dialogs that the first
 * one's pending messages still use.
 */
public class Record implements CloseCallbackInterface {

	/**
	 * Gets the list through onSuccess("SUCCESS", list) or a message through onFail; several paths
	 * call it without a null check, so callers of queryRecord must pass one.
	 */
	public RecordCallbackInterface recordCallback;

	/**
	 * Last list built by getListItems; it is kept after being passed to onSuccess.
	 */
	private List<Map<String,Object>> list_record;

	/**
	 * Index of the next zl_str command to send in the typeCode 200 sequence. It starts at 1
	 * because zl_str[0] is sent on the power-on message (101). It is reset to 1 after the last
	 * reply or a failed send so a later query starts over.
	 */
	private int commandIndex = 1;
	/**
	 * In queryRecord and the handler, 200 scans with the Quintic library and sends zl_str through
	 * PowerUtil, 202 reads through WatchUtil, 203 through OMAUtil and 204 over the LinkLove
	 * connection; in queryBleRecord it only names the stored MAC key and the link to close.
	 */
	private int typeCode;
	/**
	 * When false, mDialogWaitShow and mDialogWaitDismiss do nothing, but the retry and Bluetooth
	 * prompts in mDialogShConnect still show.
	 */
	private boolean isShowing;// 设置是否显示dialog

	DialogWait mDialogWait;
	/**
	 * One prompt dialog shared by every question; each use sets new text and a new listener before
	 * show, so only the latest prompt's buttons are live.
	 */
	DialogCollections mDialogShConnect;

	/**
	 * Only slots 0..15 are filled, and they are sent in index order. Handler case 102 stops at
	 * commandIndex == 16, so a change to the command count must change that bound too.
	 */
	public byte[][] zl_str = new byte[30][];
	Context context;
	/**
	 * Set by the query methods and nulled by onClose; the handler and findDevice's scan callbacks
	 * treat null as the query being closed.
	 */
	Activity activity;

	/**
	 * Address read from the "mac" preference for typeCode 200; when it is empty, findDevice asks
	 * the user to confirm the band lit up instead of powering on directly. A scan does not update
	 * it: the found address goes to LNTReData.MAC and the preference.
	 */
	String MAC;

	/**
	 * Supplies connection state, record reads and link closing for the 204 path and for
	 * queryBleRecord.
	 */
	ConnectImplUtil mConnectImplUtil;

	/**
	 * 获取圈存记录
	 */

	public void queryRecord(Activity activity, final Context context,
			int typeCode, boolean isShowing,
			RecordCallbackInterface recordCallback) {
		// These fields must be set before any connect call below, because the callbacks and
		// handler cases read the fields, not the arguments.
		this.activity = activity;
		this.context = context;
		this.typeCode = typeCode;
		this.isShowing = isShowing;
		this.recordCallback = recordCallback;
		// Replaces any earlier Record held in RecordUtil.closeInterface, so an onClose made
		// through it reaches this object.
		RecordUtil.closeInterface = this;

		mDialogWait = new DialogWait(context);
		mConnectImplUtil = new ConnectImplUtil();
		mDialogShConnect = new DialogCollections(context);

		// The Quintic factory is only set here, which the 200 path's findDevice depends on.
		LNTReData.quinticDeviceFactory = QuinticDeviceFactory
				.getInstance(context);
		LNTReData.mShared = context.getSharedPreferences("recharge_mac",
				Context.MODE_PRIVATE);

		// Sent in index order, zl_str[0] on power-on and each later one after the previous reply;
		// zl_str[0] and zl_str[2] hold the same bytes, and slots 4 to 15 differ only in their
		// third byte, which runs 0x01 to 0x0C.
		zl_str[0] = new byte[] { 0, (byte) 0xA4, 0, 0, 2, (byte) 0xDD,
				(byte) 0xF1 };
		zl_str[1] = new byte[] { 0, (byte) 0xB0, (byte) 0x95, 0x08, 8 };
		zl_str[2] = new byte[] { 0, (byte) 0xA4, 0, 0, 2, (byte) 0xDD,
				(byte) 0xF1 };
		zl_str[3] = new byte[] { 0, (byte) 0xA4, 0, 0, 2, (byte) 0xAD,
				(byte) 0xF3 };
		zl_str[4] = new byte[] { 0, (byte) 0xB2, 0x01, (byte) 0xC4, 0 };
		zl_str[5] = new byte[] { 0, (byte) 0xB2, 0x02, (byte) 0xC4, 0 };
		zl_str[6] = new byte[] { 0, (byte) 0xB2, 0x03, (byte) 0xC4, 0 };
		zl_str[7] = new byte[] { 0, (byte) 0xB2, 0x04, (byte) 0xC4, 0 };
		zl_str[8] = new byte[] { 0, (byte) 0xB2, 0x05, (byte) 0xC4, 0 };
		zl_str[9] = new byte[] { 0, (byte) 0xB2, 0x06, (byte) 0xC4, 0 };
		zl_str[10] = new byte[] { 0, (byte) 0xB2, 0x07, (byte) 0xC4, 0 };
		zl_str[11] = new byte[] { 0, (byte) 0xB2, 0x08, (byte) 0xC4, 0 };
		zl_str[12] = new byte[] { 0, (byte) 0xB2, 0x09, (byte) 0xC4, 0 };
		zl_str[13] = new byte[] { 0, (byte) 0xB2, 0x0A, (byte) 0xC4, 0 };
		zl_str[14] = new byte[] { 0, (byte) 0xB2, 0x0B, (byte) 0xC4, 0 };
		zl_str[15] = new byte[] { 0, (byte) 0xB2, 0x0C, (byte) 0xC4, 0 };

		// Only 200, 202, 203 and 204 start anything; any other typeCode stores the state and fills
		// the commands but never calls back.
		if (typeCode == 200) {
			//用于查询和扫描蓝牙
			MAC = LNTReData.mShared.getString("mac", "");
			// A false result ends this call; if the user then lets Bluetooth be switched on,
			// BLUETOOTH_ISOPEN resumes at findDevice.
			if (setBluetooth(activity, context)) {
				// A device kept in LNTReData by an earlier scan is powered on without scanning;
				// onClose clears it, so the next query scans again.
				if (LNTReData.device == null) {
					findDevice(context, MAC);
				} else {
					mDialogWait.setTips("正在查询请稍候...");
					mDialogWaitShow();
					PowerUtil.PowerOn(context, handler, activity);
				}
			}
		} else if (typeCode == 202) {
			PayControl pay = new PayControl(context);
			// When checkUpdateInfo returns false this call returns without notifying
			// recordCallback.
			boolean boolCheck = pay.checkUpdateInfo("com.garbebex.sharkeyII");
			if (boolCheck) {
				if (setBluetooth(activity, context)) {
					// With no business object the watch is connected first and
					// WATCH_CONNECT_SUCCESS then fetches the record; an existing one is reused
					// only while its BLE link is up, otherwise the user is asked to open the watch
					// app.
					if (LNTReData.business == null) {
						mDialogWait.setTips("正在查询请稍候...");
						mDialogWaitShow();
						WatchUtil.connectWatch(context, handler);
					} else {
						if (LNTReData.business.bleState()) {
							// 当前连接状态是连接上的
							mDialogWait.setTips("正在查询请稍候...");
							mDialogWaitShow();
							WatchUtil.getWatchRecord(handler);
						} else {
							mDialogWaitDismiss();
							showStartAppDialog();
						}
					}
				}
			}
		} else if (typeCode == 203) {
			// Any exception from setting up the OMA connection is shown as a toast saying the
			// phone lacks support, and recordCallback is not called.
			try {
				mDialogWait.setTips("正在查询请稍候...");
				mDialogWaitShow();
				OMAUtil.connect(context, handler);
			} catch (Exception e) {
				mDialogWaitDismiss();
				Toast.makeText(context, "此手机暂不支持该功能", Toast.LENGTH_LONG).show();
			}
		} else if (typeCode == 204) {
			LNTReData.LINKLOVE_MAC = LNTReData.mShared.getString("linklove_mac",
					"");
			// An empty or missing "linklove_mac" fails at once, since connectLinkLove needs a
			// stored address.
			if (TextUtils.isEmpty(LNTReData.LINKLOVE_MAC)) {
				recordCallback.onFail("设备号不能为空");
				return;
			}

			// A live link skips reconnection and goes straight to power-on and reading in
			// queryRecord().
			boolean isConnected = mConnectImplUtil.linkLoveConnectState();
			if (!isConnected) {
				connectLinkLove();
			} else {
				queryRecord();
			}
		}
	}

	/**
	 * Same setup as queryRecord for links opened through LNTReData.connectFactoryImpl; typeCode
	 * picks the stored MAC key and is passed on to getBleRecord and closeConnect. It neither sets
	 * quinticDeviceFactory nor runs setBluetooth.
	 */
	public void queryBleRecord(Activity activity, final Context context,
			int typeCode, boolean isShowing,
			RecordCallbackInterface recordCallback) {
		this.activity = activity;
		this.context = context;
		this.typeCode = typeCode;
		this.isShowing = isShowing;
		this.recordCallback = recordCallback;
		RecordUtil.closeInterface = this;

		mDialogWait = new DialogWait(context);
		mConnectImplUtil = new ConnectImplUtil();
		mDialogShConnect = new DialogCollections(context);

		LNTReData.mShared = context.getSharedPreferences("recharge_mac",
				Context.MODE_PRIVATE);

		zl_str[0] = new byte[] { 0, (byte) 0xA4, 0, 0, 2, (byte) 0xDD,
				(byte) 0xF1 };
		zl_str[1] = new byte[] { 0, (byte) 0xB0, (byte) 0x95, 0x08, 8 };
		zl_str[2] = new byte[] { 0, (byte) 0xA4, 0, 0, 2, (byte) 0xDD,
				(byte) 0xF1 };
		zl_str[3] = new byte[] { 0, (byte) 0xA4, 0, 0, 2, (byte) 0xAD,
				(byte) 0xF3 };
		zl_str[4] = new byte[] { 0, (byte) 0xB2, 0x01, (byte) 0xC4, 0 };
		zl_str[5] = new byte[] { 0, (byte) 0xB2, 0x02, (byte) 0xC4, 0 };
		zl_str[6] = new byte[] { 0, (byte) 0xB2, 0x03, (byte) 0xC4, 0 };
		zl_str[7] = new byte[] { 0, (byte) 0xB2, 0x04, (byte) 0xC4, 0 };
		zl_str[8] = new byte[] { 0, (byte) 0xB2, 0x05, (byte) 0xC4, 0 };
		zl_str[9] = new byte[] { 0, (byte) 0xB2, 0x06, (byte) 0xC4, 0 };
		zl_str[10] = new byte[] { 0, (byte) 0xB2, 0x07, (byte) 0xC4, 0 };
		zl_str[11] = new byte[] { 0, (byte) 0xB2, 0x08, (byte) 0xC4, 0 };
		zl_str[12] = new byte[] { 0, (byte) 0xB2, 0x09, (byte) 0xC4, 0 };
		zl_str[13] = new byte[] { 0, (byte) 0xB2, 0x0A, (byte) 0xC4, 0 };
		zl_str[14] = new byte[] { 0, (byte) 0xB2, 0x0B, (byte) 0xC4, 0 };
		zl_str[15] = new byte[] { 0, (byte) 0xB2, 0x0C, (byte) 0xC4, 0 };

		// An open link goes straight to power-on and reading; otherwise connectBle connects first
		// and calls queryBleRecord(typeCode) on success.
		boolean isConnected = mConnectImplUtil.connectState();
		if (!isConnected) {
			connectBle(typeCode);
		} else {
			queryBleRecord(typeCode);
		}
	}

	/**
	 * Connects to the address stored under typeCode + "_mac", e.g. typeCode 7 reads key "7_mac",
	 * passing an empty string when nothing is stored. On success the returned address overwrites
	 * the stored one; on failure the retry prompt calls this method again, as many times as the
	 * user agrees.
	 */
	private void connectBle(final int typeCode) {
		mDialogWaitShow();
		LNTReData.connectFactoryImpl.connection(context,
				LNTReData.mShared.getString(typeCode + "_mac", ""),
				new ConnectReturnImpl() {

					@Override
					public void connectResult(boolean connectState, String mac) {
						if (connectState) {
							Log.i("LINK", "=======查询记录  手环连接成功========");
							LNTReData.putString(typeCode + "_mac", mac);
							queryBleRecord(typeCode);
						} else {
							mDialogWaitDismiss();
							mDialogShConnect.setDialogText("手环连接失败是否重连");
							mDialogShConnect
									.setDialogListener(new DialogListener() {

										@Override
										public void positive(Object... obj) {
											connectBle(typeCode);
										}

										@Override
										public void negative() {
											if (recordCallback != null) {
												recordCallback
														.onFail("连接手环失败");
											}
										}
									});
							mDialogShConnect.show();
						}
					}
				});
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the thread that created this
	 * Record, which must have a Looper; it receives the messages of every utility this handler is
	 * passed to.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// After onClose activity is null, so late replies are dropped here instead of touching
			// dialogs or the callback.
			if (activity != null) {
				switch (msg.what) {
				case Const.OPEN_SUCCESS:// 上电成功
					LNTReData.LntLog("LNT", "上电成功");
					// Starts the command sequence at index 0. Each reply comes back as 102 on
					// success or 103 on failure. Slots an earlier query (of any link) filled are
					// emptied first, as only the records read now are written.
					Arrays.fill(LNTReData.sh_cost, "");
					PowerUtil.Transmission(zl_str[0], handler, activity,
							context, "record", 0);

					break;
				// commandIndex is still 1 here because power-on sends zl_str[0] with index 0 and
				// never advances it.
				case Const.OPEN_FAIL:// 上电失败
					LNTReData.LntLog("LNT", "上电失败");
					recordCallback.onFail("上电失败");
					mDialogWaitDismiss();
					break;
				// Power-off results only log, because the list was already reported before
				// PowerOff was called.
				case Const.CLOSE_SUCCESS:// 下电成功
					LNTReData.LntLog("LNT", "下电成功");
					break;
				case Const.CLOSE_FAIL:// 下电失败
					LNTReData.LntLog("LNT", "下电失败");
					break;
				// A failed send of any command aborts the whole read, and the partly filled
				// sh_cost data is not reported.
				case Const.TRANSMISSION_FAIL:// 消息发送失败
					commandIndex = 1;
					recordCallback.onFail("消息发送失败");
					mDialogWaitDismiss();
					LNTReData.LntLog("LNT", "下电成功");
					break;
				case Const.TRANSMISSION_SUCCESS:// 消息发送成功
					// Reply to command commandIndex-1 arrived. Send command commandIndex while commandIndex is
					// 1..15, then advance it.
					if (commandIndex < 16) {
						LNTReData.LntLog("LNT", "send  " + commandIndex);
						PowerUtil.Transmission(zl_str[commandIndex], handler,
								activity, context, "record",
								commandIndex);
					}
					// Reached after the reply to zl_str[15], which is the 16th reply. commandIndex is
					// reset before power-off so this object can run another query.
					if (commandIndex == 16) {
						//查询到数据后下电
						list_record = getListItems();
						LNTReData.LntLog("LNT", "查询成功返回list" + list_record);
						// The callback gets the list before power-off, so what is reported does
						// not depend on CLOSE_SUCCESS or CLOSE_FAIL.
						recordCallback.onSuccess("SUCCESS", list_record);
						commandIndex = 1;
						// PowerOff 掉电
						PowerUtil.PowerOff(context, handler, activity);
						mDialogWaitDismiss();
					} else {
						// Advancing only after the send keeps the index one ahead of the command
						// just sent: after the reply to zl_str[0], zl_str[1] is sent and the value
						// becomes 2; after zl_str[15] is sent it becomes 16.
						commandIndex++;
					}
					break;

				// Posted by setBluetooth's polling thread once the adapter reports enabled; it
				// resumes the step setBluetooth stopped for the current typeCode. 203 never checks
				// Bluetooth, so it has no branch here.
				case Const.BLUETOOTH_ISOPEN:
					if (typeCode == 200) {
						findDevice(context, MAC);
					} else if (typeCode == 202) {
						mDialogWaitDismiss();
						WatchUtil.connectWatch(context, handler);
					} else if (typeCode == 204) {
						connectLinkLove();
					}
					break;
				case Const.WATCH_CONNECT_FAIL:
					mDialogWaitDismiss();
					recordCallback.onFail("手环连接失败");
					break;
				// business is read without a null check, so this case relies on
				// WatchUtil.connectWatch having set LNTReData.business.
				case Const.WATCH_CONNECT_SUCCESS:
					if (LNTReData.business.bleState()) {
						WatchUtil.getWatchRecord(handler);
					} else {
						mDialogWaitDismiss();
						showStartAppDialog();
					}
					break;
				// Any exception from opening the channel or requesting the record is reported as
				// the phone lacking support.
				case Const.OMA_CONNECT:
					try {
						OMAUtil.openCommunication();
						OMAUtil.getRecord(handler);
					} catch (Exception e1) {
						mDialogWaitDismiss();
						recordCallback.onFail("此手机暂不支持该功能！");
					}
					break;

				// Record read finished: the list is built from the shared LNTReData arrays, and
				// for 203 and 204 the link is closed before reporting while other typeCodes keep
				// theirs.
				case 308:
					list_record = getListItems();
					LNTReData.LntLog("LNT", "查询成功返回list" + list_record);
					if (typeCode == 203) {
						OMAUtil.closeConnect();
					} else if (typeCode == 204) {
						closeLinklove();
					}
					recordCallback.onSuccess("SUCCESS", list_record);
					mDialogWaitDismiss();
					break;
				// A read failure closes the same links as 308 before reporting, and no partial
				// list is sent.
				case 309:
					if (typeCode == 203) {
						OMAUtil.closeConnect();
					} else if (typeCode == 204) {
						closeLinklove();
					}
					mDialogWaitDismiss();
					recordCallback.onFail("记录查询失败");
					break;
				}
			} else {
				// With the query closed, only the shared watch object is released, so the next 202
				// query reconnects.
				if (LNTReData.business != null) {
					LNTReData.business = null;
				}
			}
		};
	};

	/**
	 * Scans with the Quintic library: a null or empty mac finds any nearby device, otherwise only
	 * that address. Results arrive outside the UI thread, so dialog work is moved onto the
	 * activity's UI thread, and nothing happens if onClose ran first. The branch taken depends on
	 * the MAC field, not on the mac argument.
	 */
	public void findDevice(final Context context, String mac) {

		LNTReData.LntLog("LNT", "连接手环    MAC：" + mac);
		mDialogWait.setTips("正在连接手环...");
		mDialogWaitShow();
		QuinticCallback<QuinticDevice> quintic_callback = new QuinticCallback<QuinticDevice>() {

			public void onComplete(final QuinticDevice device) {
				super.onComplete(device);
				if (activity != null) {
					// Kept in LNTReData so a later typeCode 200 query can power on without
					// scanning.
					LNTReData.device = device;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// No saved address: the found device's LED is flashed and the user
							// confirms it is theirs before its address is saved and power-on
							// starts. Answering no rescans with an empty address, which again
							// finds any device.
							if (TextUtils.isEmpty(MAC)) {
								led_show(activity, LNTReData.device);
								mDialogWaitDismiss();
								mDialogShConnect
										.setDialogListener(new DialogListener() {

											@Override
											public void positive(Object... obj) {
												mDialogWait
														.setTips("正在查询请稍候...");
												mDialogWaitShow();
												LNTReData.MAC = LNTReData.device
														.getAddress().trim();
												LNTReData.putString("mac",
														LNTReData.MAC);
												PowerUtil.PowerOn(context,
														handler, activity);
											}

											@Override
											public void negative() {
												findDevice(context, "");
											}
										});
								mDialogShConnect.setDialogText("您的手环是否已经点亮?");
								mDialogShConnect.show();
							} else {
								// A saved address means the scan already targeted that device, so
								// its address is stored again and power-on starts without asking.
								mDialogWait.setTips("正在查询请稍候...");
								mDialogWaitShow();
								LNTReData.MAC = LNTReData.device.getAddress().trim();
								LNTReData.putString("mac", LNTReData.MAC);
								PowerUtil.PowerOn(context, handler, activity);
							}
						}
					});
				}
			}// 扫描成功

			@Override
			public void onError(QuinticException exception) {
				super.onError(exception);
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							mDialogWaitDismiss();
							// A scan failure offers a retry with the MAC field, which reruns this
							// whole method; declining ends the query with onFail.
							mDialogShConnect.setDialogText("连接超时是否重新连接?");
							mDialogShConnect
									.setDialogListener(new DialogListener() {

										@Override
										public void positive(Object... obj) {
											findDevice(context, MAC);
										}

										@Override
										public void negative() {
											mDialogWaitDismiss();
											recordCallback.onFail("手环连接失败");
										}
									});
							mDialogShConnect.show();
						}
					});
				}
			}// 扫描失败
		};
		if (mac == null || mac.isEmpty()) {
			LNTReData.quinticDeviceFactory.findDevice(quintic_callback);
		} else {
			LNTReData.quinticDeviceFactory.findDevice(mac, quintic_callback);
		}
	};

	/**
	 * 点亮手环
	 */

	void led_show(final Activity activity, QuinticDevice linkDevice) {
		// All three callbacks post empty runnables, so neither the flash result nor its progress
		// changes the query; only the user's answer to the prompt does.
		QuinticCallback<Void> quintic_callback = new QuinticCallback<Void>() {

			public void onComplete(Void argument) {
				super.onComplete(argument);
				activity.runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}

			@Override
			public void onError(QuinticException exception) {
				super.onError(exception);
				activity.runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}

			public void onProgress(int progress) {
				super.onProgress(progress);
				activity.runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}
		};
		linkDevice.flashLed(quintic_callback);
	}

	/**
	 * 检查蓝牙是否可用，未开启时提示开启
	 */
	@SuppressLint("NewApi")
	private boolean setBluetooth(final Activity activity, final Context context) {

		// Returns true only on API 18 or later with an existing, enabled adapter. The caller stops
		// on every false result, and only the disabled-adapter case can resume, through
		// BLUETOOTH_ISOPEN.
		BluetoothManager bluetoothManager = (BluetoothManager) activity
				.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter mBluetoothAdapter = bluetoothManager
				.getAdapter();

		// 判断版本
		if (LNTReData.getSDKVersionNumber() < 18) {
			showToast(context, "此功能要求 Android 4.3以上版本");
			return false;
		} else if (mBluetoothAdapter == null) {
			showToast(context, "该设备不支持蓝牙");
			return false;
		} else if (mBluetoothAdapter != null
				&& !mBluetoothAdapter.isEnabled()) {
			boolean is_open = mBluetoothAdapter.isEnabled();
			if (!is_open) {
				mDialogShConnect.setDialogText("手环查询记录必须开启手机蓝牙，是否允许?");
				mDialogShConnect.setDialogListener(new DialogListener() {

					@Override
					public void positive(Object... obj) {
						mDialogWait.setTips("正在开启蓝牙...");
						mDialogWaitShow();
						// enable() returns before the radio is on, so a separate thread polls
						// isEnabled and the loop ends only once it returns true.
						mBluetoothAdapter.enable();
						new Thread(new Runnable() {
							@Override
							public void run() {
								BluetoothManager bluetoothManager = (BluetoothManager) activity
										.getSystemService(Context.BLUETOOTH_SERVICE);
								BluetoothAdapter mBluetoothAdapter = bluetoothManager
										.getAdapter();
								boolean is_open = false;
								while (true) {
									LNTReData.LntLog("LNT", "isopen = "
											+ mBluetoothAdapter.isEnabled());
									LNTReData.LntLog("LNT", "isOpen = "
											+ is_open);
									is_open = mBluetoothAdapter.isEnabled();
									if (is_open) {
										LNTReData.LntLog("LNT", "msg.what = 202");
										Message msg = new Message();
										msg.what = Const.BLUETOOTH_ISOPEN;
										// Posting through the handler makes the resumed step run
										// on the handler's thread rather than this polling thread.
										handler.sendMessage(msg);
										break;
									}
								}

							}
						}).start();
					}

					@Override
					public void negative() {
						recordCallback.onFail("手环连接失败");
					}
				});
				mDialogShConnect.show();
				return false;
			}
		}
		return true;
	}

	/**
	 * toast
	 */
	private void showToast(Context context, String s) {
		Toast.makeText(context, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * 封装list数据，进行排序
	 * 
	 * @return list_news
	 */
	private List<Map<String, Object>> getListItems() {
		// sh_cost, sh_date and sh_type are parallel arrays read at the same index. An amount that
		// is null, empty, non-numeric or zero is skipped, because parseDouble throws and the catch
		// ignores it, or it returns 0; e.g. {"12.50", "0", ""} yields one map whose sh_cost is
		// "12.50 元".
		List<Map<String, Object>> list_news = new ArrayList<Map<String, Object>>();
		if (LNTReData.sh_cost != null) {
			for (int i = 0; i < LNTReData.sh_cost.length; i++) {
				try {
					// 跳过金额为零或为空的记录
					if (Double.parseDouble(LNTReData.sh_cost[i]) != 0) {
						if (LNTReData.sh_cost[i] != null
								&& !LNTReData.sh_cost[i].equals("")) {

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("sh_date", LNTReData.sh_date[i]);
							map.put("sh_cost", LNTReData.sh_cost[i]+" 元");
							map.put("sh_type", LNTReData.sh_type[i]);
							list_news.add(map);

						}
					}
				} catch (Exception e) {
				}
			}
			if (!list_news.isEmpty()) {
				
				// Compares sh_date as plain strings with rhs first, giving descending order; dates
				// come out newest first only if they all share one fixed-width format.
				Collections.sort(list_news, new Comparator<Map<String,Object>>() {
					@Override
					public int compare(Map<String, Object> lhs,
							Map<String, Object> rhs) {
						return ((String) rhs.get("sh_date")).compareTo((String) lhs
								.get("sh_date"));
					}
				});
			}
		}
		return list_news;
	}

	final void mDialogWaitDismiss(){
		// Both helpers do nothing while isShowing is false, and the isShowing() checks let the
		// many paths call show or dismiss repeatedly without effect.
		if (isShowing && mDialogWait.isShowing()) {
			mDialogWait.dismiss();
		}
	}

	final void mDialogWaitShow() {
		if (isShowing && !mDialogWait.isShowing()){ 
			mDialogWait.show();
		}
	}

	@Override
	public void onClose() {
		// Nulling activity marks the query closed, and dropping the shared device and watch
		// objects makes the next typeCode 200 query rescan and the next 202 query reconnect. Work
		// already running still posts to the handler, which then ignores it.
		activity = null;
		if (LNTReData.business != null) {
			LNTReData.business = null;
		}
		if (LNTReData.device != null) {
			LNTReData.device = null;
		}
		LNTReData.LntLog("LNT", "activity close");
	}

	/**
	 * 提示打开手环APP连接手环
	 */
	private void showStartAppDialog() {
		// Yes opens the watch app and leaves this query with no callback; no clears business so a
		// later 202 query calls connectWatch instead of reusing it.
		mDialogShConnect.setDialogText("握奇手环未连接,是否打开握奇穿戴APP连接手环?");
		mDialogShConnect.setDialogListener(new DialogListener() {

			@Override
			public void positive(Object... obj) {
				WatchUtil.startWatchApp(context);
			}

			@Override
			public void negative() {
				LNTReData.business = null;
			}
		});
		mDialogShConnect.show();
	}

	private void connectLinkLove() {
		mDialogWaitShow();
		// Same pattern as connectBle for LNTReData.LINKLOVE_MAC: success stores the returned
		// address as "linklove_mac" and continues in queryRecord(), failure offers a retry that
		// calls this method again.
		LNTReData.connectFactoryImpl.connection(context,
				LNTReData.LINKLOVE_MAC, new ConnectReturnImpl() {

					@Override
					public void connectResult(boolean connectState, String mac) {
						if (connectState) {
							Log.i("LINK", "=======查询记录  手环连接成功========");
							LNTReData.putString("linklove_mac", mac);
							queryRecord();
						} else {
							mDialogWaitDismiss();
							mDialogShConnect.setDialogText("手环连接失败是否重连");
							mDialogShConnect
									.setDialogListener(new DialogListener() {

										@Override
										public void positive(Object... obj) {
											connectLinkLove();
										}

										@Override
										public void negative() {
											recordCallback.onFail("连接手环失败");
										}
									});
							mDialogShConnect.show();
						}
					}
				});
	}

	private void closeLinklove() {
		Log.i("LINK",
				"LNTReData.closeConnect = " + LNTReData.closeConnect);
		// Called from handler cases 308 and 309 to end the 204 link once a read finishes or fails.
		mConnectImplUtil.closeLinkLoveConnect(context);
	}

	// =========================LINKLOVE_START===========================
	final void queryRecord() {
		// powerOn() is called on a worker thread; true starts a second thread that reads into the
		// handler, false posts to the powerOn handler so cleanup and onFail run on this Record's
		// thread. A null result sends no message and calls nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object powerState = LNTReData.connectFactoryImpl.powerOn();
				LNTReData.LntLog("LINK", "查询记录 上电是否成功：" + powerState);
				if (powerState != null) {
					boolean recordPowerState = (Boolean) powerState;
					if (recordPowerState) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								LNTReData.LntLog("LINK", "查询记录===== 开始查询");
								mConnectImplUtil.getRecord(handler);
							}
						}).start();
					} else {
						Message msg = new Message();
						powerOn.sendMessage(msg);
					}
				}
			}
		}).start();
	}
	// =========================LINKLOVE_END===========================

	private void queryBleRecord(final int typeCode) {
		// Same steps as queryRecord() but reads with getBleRecord, and on a false power state
		// passes typeCode in msg.what so powerOnHandler knows which link to close.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object powerState = LNTReData.connectFactoryImpl.powerOn();
				LNTReData.LntLog("LINK", "查询记录 上电是否成功：" + powerState);
				if (powerState != null) {
					boolean recordPowerState = (Boolean) powerState;
					if (recordPowerState) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								LNTReData.LntLog("LINK", "查询记录===== 开始查询");
								mConnectImplUtil.getBleRecord(handler, typeCode);
							}
						}).start();
					} else {
						Message msg = new Message();
						msg.what = typeCode;
						powerOnHandler.sendMessage(msg);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Ignores msg.what and always closes the LinkLove link before reporting the power-on failure.
	 */
	private Handler powerOn = new Handler() {
		public void handleMessage(android.os.Message msg) {
			LNTReData.LntLog("LINK", "查询记录===== 上电失败");
			mDialogWaitDismiss();
			mConnectImplUtil.closeLinkLoveConnect(context);
			recordCallback.onFail("上电失败");
		};
	};
	
	private Handler powerOnHandler = new Handler() {
		// Reads the link type back from msg.what: a failed power-on for typeCode 7 arrives with
		// what 7 and closes that link.
		public void handleMessage(android.os.Message msg) {
			LNTReData.LntLog("LINK", "查询记录===== 上电失败");
			mDialogWaitDismiss();
			mConnectImplUtil.closeConnect(context,msg.what);
			if (recordCallback != null) {
				recordCallback.onFail("上电失败");
			}
		};
	};

}
