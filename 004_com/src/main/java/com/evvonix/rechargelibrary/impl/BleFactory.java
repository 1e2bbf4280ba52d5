package com.evvonix.rechargelibrary.impl;

import android.content.Context;

import com.example.android.bluetoothlegatt.ConnectBLEFactoryImpl;
import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;

/**
 * 创建不同蓝牙连接工厂
 *
 */
public class BleFactory {

    /**
     * Only 204 (LINKLOVE) yields a factory. Other codes, or an exception during creation, return
     * null. It uses the context and provider stored by RechargeUtil.setBluetoothBase.
     */
    public static ConnectFactoryImpl getConnectFactory(int bleType,Context context){
        ConnectFactoryImpl connectFactoryImpl = null;
        try{
            switch (bleType){
                case 204:
                    connectFactoryImpl = ConnectBLEFactoryImpl.getInstance(RechargeUtil.applicationContext,RechargeUtil.mProvider);
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return connectFactoryImpl;
    }
}
