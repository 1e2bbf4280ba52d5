/*
 * Record queries follow the same pattern as the balance queries. After checking
 * LNTReData.app_register and saving any supplied MAC, recordQuery sends NFC to NfcQueryActivity
 * with a static callback and passes other types to Record. recordBleQuery always binds a factory
 * from BleFactory and then calls Record. Both use the same type codes and shared LNTReData state
 * as the balance and recharge utilities.
 */
package com.evvonix.rechargelibrary.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.example.android.bluetoothlegatt.ConnectBLEFactoryImpl;
import com.example.android.bluetoothlegatt.utils.ServiceUtils;
import com.evvonix.rechargelibrary.NfcQueryActivity;
import com.evvonix.rechargelibrary.util.LNTReData;

public class RecordUtil {
	public final static int BLUETOOTH = 200;
	public final static int NFC = 201;
	public final static int WATCH = 202;
	public final static int OMA = 203;
	public static final int LINKLOVE = 204;
	public static final int JULINK= 205;
	public static final int TLINK= 206;

	public static CloseCallbackInterface closeInterface;

	public static void recordQuery(Activity ac,Context c, int type, String mac,
			boolean isShowing, RecordCallbackInterface recordInterface) {
		LNTReData.mShared = c.getSharedPreferences("recharge_mac",
				Context.MODE_PRIVATE);
		if (LNTReData.app_register) {
			// An empty mac keeps the stored MAC, and only LINKLOVE also writes "linklove_mac".
			if(!TextUtils.isEmpty(mac)){
				LNTReData.MAC = mac;
				LNTReData.putString("mac",LNTReData.MAC);
				if (type == LINKLOVE) {
					LNTReData.LINKLOVE_MAC = mac;
					LNTReData.putString("linklove_mac",
							LNTReData.LINKLOVE_MAC);
				}
			}
			// Unlike the NFC balance route, no "flag" extra is sent, and connect_type is left
			// unchanged for NFC.
			if (type == NFC) {
				NfcQueryActivity.recordCallback = recordInterface;
				Intent intent = new Intent(c, NfcQueryActivity.class);
				intent.putExtra("queryType", "record");
				c.startActivity(intent);
			} else {

				// Only LINKLOVE binds a factory here; other non-NFC types reach Record with
				// whatever connectFactoryImpl an earlier call left.
				if (type == LINKLOVE) {
					if (LNTReData.closeConnect) {
						// 解绑已有蓝牙服务
						ServiceUtils.CLOSE_LINK_BLE(c);
					}
					// 绑定Link-love服务
					LNTReData.connectFactoryImpl = ConnectBLEFactoryImpl.getInstance(RechargeUtil.applicationContext,RechargeUtil.mProvider);//绑定

				}
				// Logged for every non-NFC type, not only LINKLOVE.
				Log.i("LINK", "=========查询记录==========");
				Record record = new Record();
				LNTReData.connect_type = type;
				record.queryRecord(ac,c,type, isShowing, recordInterface);
			}
		} else {
			// recordInterface must be non-null on this path, while recordBleQuery accepts null
			// here.
			recordInterface.onFail("app未认证或认证失败");
		}

	}

	/**
	 * Unlike recordQuery, connect_type is set for every type, NFC goes to Record rather than
	 * NfcQueryActivity, and the MAC is also stored under a per-type key such as "201_mac".
	 */
	public static void recordBleQuery(Activity ac,Context c,int type,String mac,boolean isShowing,RecordCallbackInterface recordInterface){
		LNTReData.mShared = c.getSharedPreferences("recharge_mac",
				Context.MODE_PRIVATE);
		if(LNTReData.app_register){
			if(!TextUtils.isEmpty(mac)){
				LNTReData.MAC = mac;
				LNTReData.putString("mac",LNTReData.MAC);
				LNTReData.putString(type + "_mac",mac);
			}
			LNTReData.connect_type = type;
			if (type == LINKLOVE) {
				if (LNTReData.closeConnect) {
					// 解绑已有蓝牙服务
					ServiceUtils.CLOSE_LINK_BLE(c);
				}
			}
			// The factory is null for every type except 204-206.
			LNTReData.connectFactoryImpl = BleFactory.getConnectFactory(type,c);
			Record record = new Record();
			// Called even when recordInterface is null, whereas queryBleBalance skips its query in
			// that case.
			record.queryBleRecord(ac,c,type,isShowing, recordInterface);
		}else {
			if (recordInterface != null) {
				recordInterface.onFail("app未认证或认证失败");
			}
		}
	}
}
