/*
 * Recharge entry points share one flow. They hand the callback to ConnectionActivity through a
 * static field and save any supplied MAC. If LNTReData.app_register is set, they pick a branch by
 * type code, write connect_type and the connecttype string into LNTReData, and start
 * ConnectionActivity with the type and the user id. Unsupported types and an unregistered app are
 * reported through onFail instead. LINKLOVE branches build their factory from the context and
 * provider stored by setBluetoothBase, which stay null until it runs, and BalanceUtil, RecordUtil
 * and BleFactory read those same two fields.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.example.android.bluetoothlegatt.BLEProvider;
import com.example.android.bluetoothlegatt.ConnectBLEFactoryImpl;
import com.example.android.bluetoothlegatt.utils.ServiceUtils;
import com.evvonix.rechargelibrary.ConnectionActivity;
import com.evvonix.rechargelibrary.util.LNTReData;

/**
 * Holds no instance state; every member is static.
 */
public class RechargeUtil {
    /**
     * These type codes must match those in BalanceUtil and RecordUtil; BleFactory also tests 204,
     * 205 and 206 literally.
     */
    public final static int BLUETOOTH = 200;
    public final static int NFC = 201;
    public final static int WATCH = 202;
    public final static int OMA = 203;
    public static final int LINKLOVE = 204;
    public static final int JULINK= 205;
    public static final int TLINK= 206;

    public static CloseCallbackInterface closeInterface;
    /**
     * Written by setBluetoothBase and read when the LINKLOVE factory is bound, both in this class
     * and in BalanceUtil, RecordUtil and BleFactory.
     */
    public static BLEProvider mProvider = null;
    /**
     * Stored exactly as passed to setBluetoothBase, so it is whatever Context the caller supplied.
     */
    public static Context applicationContext = null;
    public static Object bluetoothObj;

    /**
     * Handles the fixed codes 200 to 204 only, so 205, 206 and any other code fail here like
     * unknown types; bleRecharge is the route that accepts codes above LINKLOVE.
     */
    public static void recharge(Context c, int type, String mac, String userid, RechargeCallbackInterface rechargeInterface){
        Intent intent = new Intent(c, ConnectionActivity.class);
        // Set before the registration check, so ConnectionActivity.rechargeCallback is replaced
        // even when this call then fails at once.
        ConnectionActivity.rechargeCallback = rechargeInterface;
        LNTReData.mShared = c.getSharedPreferences("recharge_mac",
                Context.MODE_PRIVATE);
        LNTReData.LntLog("NFC", "recharge userid = " + userid);
        // The MAC is saved before app_register is checked, so even a call rejected as unregistered
        // updates the stored "mac" and "linklove_mac" values.
        if(!TextUtils.isEmpty(mac)){
            LNTReData.MAC = mac;
            LNTReData.putString("mac",LNTReData.MAC);
            if (type == LINKLOVE ) {
                LNTReData.LINKLOVE_MAC = mac;
                LNTReData.putString("linklove_mac",
                        LNTReData.LINKLOVE_MAC);
            }
        }

        if(LNTReData.app_register){
            // Added before branching, but the intent is started only when a type matches.
            intent.putExtra("fromInterface", true);
            //蓝牙判断
                if (type == BLUETOOTH ) {
                    // Each started branch writes the int code to connect_type and a string code to
                    // connecttype: BLUETOOTH gives "1", NFC "2", WATCH "3", OMA "4" and LINKLOVE
                    // "3".
                    intent.putExtra("connection_type", type);
                    LNTReData.connect_type = type;
                    LNTReData.connecttype = "1";
                    intent.putExtra("userid",userid);
                    c.startActivity(intent);
                    //NFC判断
                } else if (type == NFC && LNTReData.nfc_isOpen ) {
                    intent.putExtra("connection_type", type);
                    LNTReData.connect_type = type;
                    LNTReData.connecttype = "2";
                    intent.putExtra("userid",userid);
                    c.startActivity(intent);
                    //手表判断
                } else if (type == WATCH ) {
                    intent.putExtra("connection_type", type);
                    LNTReData.connect_type = type;
                    LNTReData.connecttype = "3";
                    intent.putExtra("userid",userid);
                    c.startActivity(intent);
                    //OMA判断
                } else if (type == OMA ) {
                    intent.putExtra("connection_type", type);
                    LNTReData.connect_type = type;
                    LNTReData.connecttype = "4";
                    intent.putExtra("userid",userid);
                    c.startActivity(intent);
                }else if (type == LINKLOVE ) {
                    Log.i("LINK", "=========充值==========");
                    // When closeConnect is true (setBluetoothBase got a null provider), the
                    // existing link service is closed before the factory is bound from the stored
                    // context and provider.
                    if (LNTReData.closeConnect) {
                        // 解绑已有蓝牙服务
                        ServiceUtils.CLOSE_LINK_BLE(c);
                    }
                    // 绑定Link-love服务
                    LNTReData.connectFactoryImpl = ConnectBLEFactoryImpl
                            .getInstance(applicationContext,
                                    mProvider);// 绑定
                    intent.putExtra("connection_type", type);
                    LNTReData.connect_type = type;
                    // LINKLOVE shares connecttype "3" with WATCH, so only connect_type tells the
                    // two apart.
                    LNTReData.connecttype = "3";
                    intent.putExtra("userid",userid);
                    c.startActivity(intent);
                }else{
                    // Unmatched types, including NFC while nfc_isOpen is false, fail without
                    // starting anything; rechargeInterface must be non-null on this path and on
                    // the unregistered one.
                    rechargeInterface.onFail("此功能暂未开放");
                }
        }else{
            rechargeInterface.onFail("app未认证或认证失败");
        }
    }

    /**
     * 蓝牙各公司APP独自充值界面
     * @param c
     * @param type
     * @param mac
     * @param userid
     * @param rechargeInterface
     */
    public static void bleRecharge(Context c, int type, String mac, String userid, RechargeCallbackInterface rechargeInterface) {
        // Same flow as recharge, plus a per-type MAC key and a general branch for codes above
        // LINKLOVE that takes its factory from BleFactory.
        Intent intent = new Intent(c, ConnectionActivity.class);
        ConnectionActivity.rechargeCallback = rechargeInterface;
        LNTReData.mShared = c.getSharedPreferences("recharge_mac",
                Context.MODE_PRIVATE);
        LNTReData.LntLog("NFC","recharge userid = "+userid);
        if(!TextUtils.isEmpty(mac)){
            LNTReData.MAC = mac;
            LNTReData.putString("mac",LNTReData.MAC);
            // Per-type key in addition to "mac": for example, type 206 with a MAC also stores it
            // under "206_mac".
            LNTReData.putString(type + "_mac",mac);
            if (type == LINKLOVE ) {
                LNTReData.LINKLOVE_MAC = mac;
                LNTReData.putString("linklove_mac",
                        LNTReData.LINKLOVE_MAC);
            }
        }

        if(LNTReData.app_register){
            intent.putExtra("fromInterface", true);
            //蓝牙判断
            if (type == BLUETOOTH ) {
                intent.putExtra("connection_type", type);
                LNTReData.connect_type = type;
                LNTReData.connecttype = "1";
                intent.putExtra("userid",userid);
                c.startActivity(intent);
                //NFC判断
            } else if (type == NFC && LNTReData.nfc_isOpen ) {
                intent.putExtra("connection_type", type);
                LNTReData.connect_type = type;
                LNTReData.connecttype = "2";
                intent.putExtra("userid",userid);
                c.startActivity(intent);
                //手表判断
            } else if (type == WATCH ) {
                intent.putExtra("connection_type", type);
                LNTReData.connect_type = type;
                LNTReData.connecttype = "3";
                intent.putExtra("userid",userid);
                c.startActivity(intent);
                //OMA判断
            } else if (type == OMA ) {
                intent.putExtra("connection_type", type);
                LNTReData.connect_type = type;
                LNTReData.connecttype = "4";
                intent.putExtra("userid",userid);
                c.startActivity(intent);
            }else if (type == LINKLOVE ) {
                Log.i("LINK", "=========充值==========");
                if (LNTReData.closeConnect) {
                    // 解绑已有蓝牙服务
                    ServiceUtils.CLOSE_LINK_BLE(c);
                }
                // 绑定Link-love服务
                LNTReData.connectFactoryImpl = ConnectBLEFactoryImpl
                        .getInstance(applicationContext,
                                mProvider);// 绑定
                intent.putExtra("connection_type", type);
                LNTReData.connect_type = type;
                LNTReData.connecttype = "3";
                intent.putExtra("userid",userid);
                c.startActivity(intent);
            }else if(type > LINKLOVE){
                // Reached for 205, 206 and any higher code. BleFactory returns null for codes
                // above 206, so connectFactoryImpl is null for them.
                if (LNTReData.closeConnect) {
                    // 解绑已有蓝牙服务
                    ServiceUtils.CLOSE_LINK_BLE(c);
                }
                // 绑定其他服务
                LNTReData.connectFactoryImpl = BleFactory
                        .getConnectFactory(type,c);
                // Codes above LINKLOVE also use connecttype "3", while connect_type keeps the
                // exact code, such as 205 or 206.
                intent.putExtra("connection_type", type);
                LNTReData.connect_type = type;
                LNTReData.connecttype = "3";
                intent.putExtra("userid",userid);
                c.startActivity(intent);
            } else{
                // Only codes below 200, or NFC while nfc_isOpen is false, can reach this point,
                // because every code above 204 was taken by the branch before.
                rechargeInterface.onFail("此功能暂未开放");
            }
        } else{
            rechargeInterface.onFail("app未认证或认证失败");
        }
    }

    /**
     * object must be a BLEProvider or null; any other type throws ClassCastException after
     * applicationContext has already been stored.
     */
    public static void setBluetoothBase(Context c,Object object){
        applicationContext = c;
        mProvider = (BLEProvider) object;
        // closeConnect records whether a provider is present: null sets it true, which makes later
        // LINKLOVE calls close the existing link service before binding a new factory.
        if(mProvider == null){
            LNTReData.closeConnect = true;
        }else{
            LNTReData.closeConnect = false;
        }
    }
}
