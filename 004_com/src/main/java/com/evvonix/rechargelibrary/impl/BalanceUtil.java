/*
 * Balance queries start here. Each call checks the shared LNTReData.app_register flag, saves any
 * MAC it is given into the "recharge_mac" preferences, and then routes by connection type code.
 * queryBalance sends NFC to NfcQueryActivity through a static callback field and hands every other
 * type to Balance, binding a connect factory itself only for LINKLOVE. queryBleBalance sends every
 * type to Balance and always takes the factory from BleFactory. Both write LNTReData.connect_type
 * for Balance-bound types before the query starts.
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

public class BalanceUtil {
	/**
	 * Connection type codes run from 200 to 206. RechargeUtil and RecordUtil repeat the same
	 * values, and BleFactory tests 204-206 literally, so keep them all in step.
	 */
	public final static int BLUETOOTH = 200;
	public final static int NFC = 201;
	public final static int WATCH = 202;
	public final static int OMA = 203;
	public static final int LINKLOVE = 204;
	public static final int JULINK= 205;
	public static final int TLINK= 206;
	public static CloseCallbackInterface closeInterface;

	public static void queryBalance(Activity ac, Context c, int type, String mac,String cityName,
			boolean isShowing, BalanceCallbackInterface balanceInterface) {
		// Reassigned on every call, before any LNTReData.putString below, the same way setLogin
		// sets mShared before its own putString calls.
		LNTReData.mShared = c.getSharedPreferences("recharge_mac",
				Context.MODE_PRIVATE);
		if (LNTReData.app_register) {
			boolean isGzOrShz = false;
			// isGzOrShz is true only for an exact match with the Guangzhou city string, so null,
			// empty or any other name leaves it false. The value reaches NfcQueryActivity as the
			// "flag" extra, or reaches Balance as an argument.
			if(!TextUtils.isEmpty(cityName)&&cityName.equals("广州市")){
				isGzOrShz = true;
			}
			// A null or empty mac leaves the previously stored MAC as it is rather than clearing
			// it.
			if (!TextUtils.isEmpty(mac)) {
				LNTReData.MAC = mac;
				LNTReData.putString("mac", LNTReData.MAC);
				// LINKLOVE also gets its own "linklove_mac" key, in addition to the shared "mac"
				// key.
				if (type == LINKLOVE ) {
					LNTReData.LINKLOVE_MAC = mac;
					LNTReData.putString("linklove_mac",
							LNTReData.LINKLOVE_MAC);
				}
			}

			if (type == NFC) {
				// The callback reaches the activity only through this static field, because the
				// Intent carries just the query type and the flag.
				NfcQueryActivity.balanceCallback = balanceInterface;
				Intent intent = new Intent(c, NfcQueryActivity.class);
				intent.putExtra("queryType", "balance");
				intent.putExtra("flag",isGzOrShz);
				c.startActivity(intent);

			} else {
				Balance balance = new Balance();
				LNTReData.connect_type = type;
				if (type ==   LINKLOVE) {

					// closeConnect is true when setBluetoothBase was given a null provider, and in
					// that case the existing link service is closed before the factory is bound.
					if (LNTReData.closeConnect) {
						// 解绑已有蓝牙服务
						ServiceUtils.CLOSE_LINK_BLE(c);
					}
					// 绑定Link-love服务
					LNTReData.connectFactoryImpl = ConnectBLEFactoryImpl
							.getInstance(RechargeUtil.applicationContext,
									RechargeUtil.mProvider);// 绑定
					Log.i("LINK", "=========查询余额==========");
				}

				// Types other than NFC and LINKLOVE reach Balance without a factory being assigned
				// here, so connectFactoryImpl keeps whatever an earlier call left in it.
				balance.queryBalance(ac, c, type,isGzOrShz, isShowing, balanceInterface);
			}
		} else {
			// Without registration no MAC is stored and nothing starts, and balanceInterface must
			// be non-null on this path.
			balanceInterface.onFail("app未认证或认证失败");
		}

	}

	/**
	 * Unlike queryBalance, NFC gets no separate activity route, the MAC is also stored under a
	 * per-type key, and the factory always comes from BleFactory.
	 */
	public static void queryBleBalance(Activity ac,Context c,int type,String mac,String cityName,boolean isShowing,BalanceCallbackInterface balanceInterface){
		LNTReData.mShared = c.getSharedPreferences("recharge_mac",
				Context.MODE_PRIVATE);
		if(LNTReData.app_register){
			boolean isGzOrShz = false;
			if(!TextUtils.isEmpty(cityName)&&cityName.equals("广州市")){
				isGzOrShz = true;
			}
			if (!TextUtils.isEmpty(mac)) {
				LNTReData.MAC = mac;
				LNTReData.putString("mac", LNTReData.MAC);
				// Per-type key: for example, type 205 with a MAC also stores it under "205_mac".
				LNTReData.putString(type + "_mac",mac);
			}


				Balance balance = new Balance();
				LNTReData.connect_type = type;
				if (type ==   LINKLOVE) {

					if (LNTReData.closeConnect) {
						// 解绑已有蓝牙服务
						ServiceUtils.CLOSE_LINK_BLE(c);
					}
				}
				// Only types 204-206 get a factory; every other code leaves connectFactoryImpl null.
				LNTReData.connectFactoryImpl = BleFactory.getConnectFactory(type,c);
				// With a null callback the factory is still bound and connect_type is still set,
				// but Balance is never called.
				if(balanceInterface != null){
					balance.queryBleBalance(ac,c,type,isGzOrShz,isShowing,balanceInterface);
				}


		}else{
			// Same authentication failure text as queryBalance, but nothing is reported when no
			// callback was given.
			if(balanceInterface != null) {
				balanceInterface.onFail("app未认证或认证失败");
			}
		}

	}

}
