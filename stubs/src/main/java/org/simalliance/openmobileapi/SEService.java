// Stand-in for the SIM Alliance Open Mobile API service (a platform library on devices): one eSE reader in front of the simulated card.
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubs.SimCard;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private boolean connected;

    /** Connects in the background, as the platform service does, and then calls back on the main thread. */
    public SEService(Context context, final CallBack listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.serviceConnected(SEService.this);
            }
        });
    }

    public Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected");
        }
        return new Reader[] { new Reader("eSE1", SimCard.get()) };
    }

    public void shutdown() {
        connected = false;
    }
}
