// Stand-in for the band SDK's device (type 200 band, outside code that cannot be had): a band in range whose card is the simulated stubs.SimCard.
package cn.paycloud.quinticble;

import stubs.SimCard;

public class QuinticDevice {

    /** Set by a test: commands whose hex starts with this fail, as when the band's link drops; null for none. */
    public static volatile String dropping;

    private final String address;
    private volatile boolean powered;

    QuinticDevice(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void flashLed(final QuinticCallback<Void> callback) {
        QuinticDeviceFactory.run(new Runnable() {
            public void run() {
                callback.onComplete(null);
            }
        });
    }

    public void smartCardPowerOn(final QuinticCallback<Void> callback) {
        QuinticDeviceFactory.run(new Runnable() {
            public void run() {
                powered = true;
                callback.onComplete(null);
            }
        });
    }

    public void smartCardPowerOff(final QuinticCallback<Void> callback) {
        QuinticDeviceFactory.run(new Runnable() {
            public void run() {
                powered = false;
                callback.onComplete(null);
            }
        });
    }

    /** Answers with the card's R-APDU (data and SW1 SW2); the card must be powered on first. */
    public void smartCardTransmission(final byte[] apdu, final QuinticCallback<byte[]> callback) {
        QuinticDeviceFactory.run(new Runnable() {
            public void run() {
                if (!powered) {
                    callback.onError(new QuinticException("smart card is powered off"));
                } else if (dropping != null && SimCard.toHex(apdu).startsWith(dropping)) {
                    callback.onError(new QuinticException("link lost"));
                } else {
                    callback.onComplete(SimCard.get().transmit(apdu));
                }
            }
        });
    }
}
