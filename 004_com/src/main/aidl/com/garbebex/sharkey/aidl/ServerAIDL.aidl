package com.garbebex.sharkey.aidl;

import com.garbebex.sharkey.aidl.ClientAIDL;

// The watch app's service as the SDK calls it (BLEChannelImpl, SharkeyAidlHelper). Calls that
// return an id answer later through ClientAIDL; -1 means the channel is busy.
interface ServerAIDL {
    void InitialServerInfor(ClientAIDL client);
    boolean queryBluetoothState();
    boolean queryChannelState();
    int openChannel();
    int closeChannel();
    int sendTransactionData(int type, in byte[] data);
    void OnStartRecharge();
    void queryElectricQuantity();
    Map getDeviceInformation();
}
