// Stand-in for the band SDK's device finder (type 200 band, outside code that cannot be had): one simulated band is in range.
package cn.paycloud.quinticble;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class QuinticDeviceFactory {

    /** The simulated band's Bluetooth address. */
    static final String BAND_ADDRESS = "C0:11:22:33:02:00";

    private static QuinticDeviceFactory instance;
    /** Callbacks come from the SDK's own thread, as the band's Bluetooth events do. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "quintic");
            t.setDaemon(true);
            return t;
        }
    });

    private final QuinticDevice band = new QuinticDevice(BAND_ADDRESS);

    public static synchronized QuinticDeviceFactory getInstance(Context context) {
        if (instance == null) {
            instance = new QuinticDeviceFactory();
        }
        return instance;
    }

    /** Finds the band in range, already connected. */
    public void findDevice(final QuinticCallback<QuinticDevice> callback) {
        run(new Runnable() {
            public void run() {
                callback.onComplete(band);
            }
        });
    }

    /** Finds the band with this address, or fails when none is in range. */
    public void findDevice(final String mac, final QuinticCallback<QuinticDevice> callback) {
        run(new Runnable() {
            public void run() {
                if (band.getAddress().equalsIgnoreCase(mac)) {
                    callback.onComplete(band);
                } else {
                    callback.onError(new QuinticException("device not found: " + mac));
                }
            }
        });
    }

    static void run(Runnable task) {
        worker.execute(task);
    }
}
