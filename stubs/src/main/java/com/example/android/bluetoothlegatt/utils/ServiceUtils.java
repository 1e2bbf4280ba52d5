// Stand-in for the LinkLove SDK's link-service switch (type 204, outside code that cannot be had): stops and restarts the host app's own band link, of which there is none here.
package com.example.android.bluetoothlegatt.utils;

import android.content.Context;
import android.util.Log;

public class ServiceUtils {

    private static final String TAG = "ServiceUtils";

    /** Stops the host's band link so that the SDK can connect on its own. */
    public static void CLOSE_LINK_BLE(Context context) {
        Log.i(TAG, "host band link closed");
    }

    /** Hands the band back to the host's link. */
    public static void OPEN_LINK_BLE(Context context) {
        Log.i(TAG, "host band link opened");
    }
}
