// Stand-in for the Julink band library's GATT profile and answer parser (type 205, outside code that cannot be had).
package cn.com.cylalix.slmlib;

import java.util.Arrays;

import cn.com.cylalix.slmlib.entities.ServicePropEntity;

public class BleManager {

    /** The band's card service: write characteristic for frames, notify characteristic for answers. */
    private static final ServicePropEntity SE_CHARA = new ServicePropEntity(
            "0000fe10-0000-1000-8000-00805f9b34fb",
            "0000fe11-0000-1000-8000-00805f9b34fb",
            "0000fe12-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;
    private int bleType = 1;
    private int charaCursor = 0;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /** Protocol variant of the band, 1 or 2; starts a new connection's list of notifications to enable. */
    public synchronized void setBleType(int type) {
        bleType = type;
        charaCursor = 0;
    }

    public ServicePropEntity getSeChara() {
        return SE_CHARA;
    }

    /** The next characteristic whose notification is to be enabled, or null when all are. */
    public synchronized ServicePropEntity enableChara() {
        return charaCursor++ == 0 ? SE_CHARA : null;
    }

    /**
     * Everything notified since the last clean: false while the answer frame is incomplete, else
     * hands the frame to CardManager's listeners and returns true.
     */
    public boolean onDataChange(String uuid, byte[] data) {
        if (!SE_CHARA.getRead().equalsIgnoreCase(uuid) || data == null || data.length < 3) {
            return false;
        }
        int len = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        if (data.length < 3 + len) {
            return false;
        }
        CardManager.getInstance().onFrame(data[0] & 0xFF, Arrays.copyOfRange(data, 3, 3 + len));
        return true;
    }
}
