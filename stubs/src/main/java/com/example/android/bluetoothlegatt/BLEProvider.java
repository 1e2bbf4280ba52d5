// Stand-in for the LinkLove SDK's BLE link that a host app hands in (type 204, outside code that cannot be had): only its type is used.
package com.example.android.bluetoothlegatt;

public class BLEProvider {
}
