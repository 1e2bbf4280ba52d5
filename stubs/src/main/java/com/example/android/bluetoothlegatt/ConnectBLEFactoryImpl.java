// Stand-in for the LinkLove SDK's link to its band (type 204, outside code that cannot be had): the band's card is the simulated stubs.SimCard.
package com.example.android.bluetoothlegatt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;
import com.evvonix.connectfactorylibrary.ConnectReturnImpl;

import stubs.SimCard;

public class ConnectBLEFactoryImpl implements ConnectFactoryImpl {

    private static ConnectBLEFactoryImpl instance;

    private volatile boolean connected;
    private volatile boolean powered;

    public static synchronized ConnectBLEFactoryImpl getInstance(Context context, BLEProvider provider) {
        if (instance == null) {
            instance = new ConnectBLEFactoryImpl();
        }
        return instance;
    }

    public void setType(int nModeType) {
    }

    /** Connects to the band at mac; the result comes on the main thread, as the SDK's link reports it. */
    public void connection(Context context, final String mac, final ConnectReturnImpl connectReturn) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connected = mac != null && !mac.isEmpty();
                connectReturn.connectResult(connected, mac);
            }
        });
    }

    public Object closeConnection() {
        connected = false;
        powered = false;
        return true;
    }

    /** The card's R-APDU, or null when the card is not powered on over a connected link. */
    public byte[] transmit(byte[] bytes) {
        return connected && powered ? SimCard.get().transmit(bytes) : null;
    }

    public Object ledShow() {
        return connected;
    }

    public Object shake() {
        return connected;
    }

    public Object powerOff() {
        powered = false;
        return connected;
    }

    public Object powerOn() {
        powered = connected;
        return powered;
    }

    public Object openCommunication() {
        return connected;
    }

    public Object closeCommunication() {
        return connected;
    }

    public int getElectricQuantity() {
        return 0;
    }

    public Object getConnectState() {
        return connected;
    }
}
