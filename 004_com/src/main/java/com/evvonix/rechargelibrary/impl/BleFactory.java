/*
 * Maps a connection type code to a connect factory taken from one of three library getInstance
 * calls. The result is typed as the common ConnectFactoryImpl, so BalanceUtil, RecordUtil and
 * RechargeUtil can store any of them in LNTReData.connectFactoryImpl.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;

import com.example.android.bluetoothlegatt.ConnectBLEFactoryImpl;
import cn.com.cylalix.julinklib.ConnectJulinkFactoryImpl;
import cn.evmelio.connectfactory.ConnectTLinkFactoryImpl;
import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;

/**
 * 创建不同蓝牙连接工厂
 *
 */
public class BleFactory {

    /**
     * 204 (LINKLOVE), 205 (Julink) and 206 (TLink) yield a factory. Other codes, or an exception
     * during creation, return null. 204 uses the context and provider stored by
     * RechargeUtil.setBluetoothBase.
     */
    public static ConnectFactoryImpl getConnectFactory(int bleType,Context context){
        ConnectFactoryImpl connectFactoryImpl = null;
        try{
            switch (bleType){
                case 204:
                    connectFactoryImpl = ConnectBLEFactoryImpl.getInstance(RechargeUtil.applicationContext,RechargeUtil.mProvider);
                    break;
                case 205:
                    // 205 passes the application context of the given context, while 206 passes
                    // the given context unchanged.
                    connectFactoryImpl = ConnectJulinkFactoryImpl.getInstance(context.getApplicationContext());
                    break;
                case 206:
                    connectFactoryImpl = ConnectTLinkFactoryImpl.getInstance(context);
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            // A stack trace is the only record of a failure, so callers cannot tell a failed
            // creation from an unsupported code.
            e.printStackTrace();
        }


        return connectFactoryImpl;
    }
}
