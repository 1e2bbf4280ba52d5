// Stand-in for the watch app's card service (package com.garbebex.sharkeyII, action com.garbebex.sharkey.aidl.LINGNANTONG): the watch's card channel in front of the simulated card.
package stubs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.garbebex.sharkey.aidl.ClientAIDL;
import com.garbebex.sharkey.aidl.ServerAIDL;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WatchService extends Service {

    public static final String PACKAGE = "com.garbebex.sharkeyII";
    public static final String ACTION = "com.garbebex.sharkey.aidl.LINGNANTONG";

    /** The watch's battery, in the 0..4 steps its app reports. */
    public static volatile int electricQuantity = 4;
    public static volatile String deviceName = "SimWatch";

    /** The watch answers from its own thread, after the call that asked has returned. */
    private final ExecutorService watch = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "watch");
        t.setDaemon(true);
        return t;
    });

    private final ServerAIDL.Stub binder = new ServerAIDL.Stub() {
        private volatile ClientAIDL client;
        private volatile boolean channelOpen;
        private int lastId;

        @Override
        public void InitialServerInfor(ClientAIDL c) {
            client = c;
        }

        @Override
        public boolean queryBluetoothState() {
            return true;
        }

        @Override
        public boolean queryChannelState() {
            return channelOpen;
        }

        @Override
        public synchronized int openChannel() {
            int id = ++lastId;
            answer(c -> {
                channelOpen = true;
                c.OnOpenChannelState(id, true);
            });
            return id;
        }

        @Override
        public synchronized int closeChannel() {
            int id = ++lastId;
            answer(c -> {
                channelOpen = false;
                c.OnCloseChannelState(id, true);
            });
            return id;
        }

        @Override
        public synchronized int sendTransactionData(int type, byte[] data) {
            if (!channelOpen) {
                return -1;
            }
            int id = ++lastId;
            answer(c -> c.onTransactionDataResponse(id, SimCard.get().transmit(data), true));
            return id;
        }

        @Override
        public void OnStartRecharge() {
            answer(c -> c.onDeviceStateUpdate(true));
        }

        @Override
        public void queryElectricQuantity() {
            answer(c -> c.OnReceiveElectricQuantity(electricQuantity));
        }

        @Override
        public Map getDeviceInformation() {
            Map<String, String> info = new HashMap<>();
            info.put("DeviceName", deviceName);
            return info;
        }

        private void answer(Callback call) {
            watch.execute(() -> {
                ClientAIDL c = client;
                if (c != null) {
                    try {
                        call.to(c);
                    } catch (RemoteException e) {
                        // the client has gone away
                    }
                }
            });
        }
    };

    private interface Callback {
        void to(ClientAIDL client) throws RemoteException;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
