package com.garbebex.sharkey.aidl;

// Callbacks from the watch app's service to the SDK (implemented by ClientAIDLBinder).
interface ClientAIDL {
    void onDeviceStateUpdate(boolean state);
    void OnDeviceInformationReady(boolean state);
    void onTransactionDataResponse(int id, in byte[] data, boolean responseState);
    void OnOpenChannelState(int id, boolean state);
    void OnCloseChannelState(int id, boolean state);
    void OnReceiveElectricQuantity(int electricQuantity);
}
