/*
 * Drives a BLE device over a bound UART service and a request/reply protocol whose replies are
 * text tags beginning with "@". connection binds the service, then scans for a device or connects
 * to a given address, and blocks until service discovery ends. transmit then sends requests in
 * 20-byte writes and collects multi-part replies into one 128-byte buffer, which the command
 * methods compare or parse. Every blocking step waits on the single monitor mLock, and the service
 * callbacks and timer tasks wake it through unlock, so only one blocking call should be in
 * progress at a time. mService, the flags and the receive buffers are shared between caller
 * threads, timer threads and those callbacks; connection must finish before transmit is used.
 */
package cn.evmelio.connectfactory;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;
import com.evvonix.connectfactorylibrary.ConnectReturnImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton from getInstance; once the service binds, it is set as the service callback, so the
 * overrides below are where replies and link events arrive.
 */
public class ConnectTLinkFactoryImpl extends UartServiceCallback
        implements ConnectFactoryImpl {
    private final static String TAG = "ConnectTLinkFactoryImpl";

    /**
     * Added to every finite wait in lock, so lock(5000) waits up to 6000 ms.
     */
    private static final int BLE_WAIT_DELAY = 1000;
    /**
     * Threshold in lock: a time-out below it waits with no limit, and one at or above it gets a
     * finite wait.
     */
    private static final int BLE_WAIT_TIME_OUT = 0;
    private static final int BLE_SCAN_TIME_OUT = 2000;
    /**
     * How long _transmit waits for each reply, plus BLE_WAIT_DELAY.
     */
    private static final int BLE_TRANSMIT_TIME_OUT = 5000;
    /**
     * Used both as the delay of the disconnect check and retry scan and as the wait in
     * closeConnection.
     */
    private static final int BLE_DISCONNECT_TIME_OUT = 100;
    private static final int BLE_NO_TIME_OUT = -1;
    /**
     * Wait used both for service binding and for service discovery in connection: 10000 + 1000 =
     * 11000 ms each.
     */
    private static final int BLE_SERVICES_DISCOVERED_TIME_OUT = 10000;

    private static final int MAX_BLE_BUFFER_SIZE = 20;
    /**
     * Capacity of mBuffer; reply data beyond 128 bytes is dropped.
     */
    private static final int MAX_I2C_BUFFER_SIZE = 128;

    private static ConnectTLinkFactoryImpl mInstance;
    /**
     * Application context from the first getInstance call; used for binding and local broadcasts.
     */
    private static Context mContext;

    private UartService mService;
    /**
     * One monitor for every wait; notify wakes only a thread already waiting, so a wake-up sent
     * before lock starts is lost and that wait runs to its time-out.
     */
    private Object mLock = new Object();

    /**
     * Registered in the unbound branch of connection and unregistered in closeConnection.
     */
    private BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "cn.evmelio.t8x.ACTION_GATT_CONNECTED": {
                    Log.d(TAG, "UART_CONNECT_MSG");
                    // The link counts as connected only if discovery has already enabled
                    // notifications.
                    mConnected = mServicesDiscovered;
                    break;
                }
                case "cn.evmelio.t8x.DEVICE_DOES_NOT_SUPPORT_UART": {
                    Log.e(TAG, "Device doesn't support UART. Disconnecting");
                    // Releases the GATT link of a device that lacks the UART service.
                    mService.disconnect();
                    mService.close();
                    break;
                }
            }
        }
    };

    /**
     * Filled by the scan callback and read by the scan timer, with one entry per device.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
    /**
     * Latest RSSI per address; every listed device has an entry because addDevice writes both.
     */
    private Map<String, Integer> mDevRssiValues = new HashMap<String, Integer>();

    /**
     * Set as soon as bindService is requested, before onServiceConnected supplies mService.
     */
    private boolean mBound = false;
    private boolean mConnected = false;
    /**
     * Allows one extra scan after a connection that first had to bind the service.
     */
    private boolean mTryAgain = false;
    private boolean mServicesDiscovered = false;

    /**
     * Count of valid bytes in mBuffer, and also where the next reply chunk is appended.
     */
    private int mRxPosition = 0;
    /**
     * Last reply from onDataAvailable.
     */
    private byte[] mRxBuffer;
    /**
     * Assembled reply, allocated by transmit.
     */
    private byte[] mBuffer;

    @Override
    public void onDataAvailable(byte[] data) {
        super.onDataAvailable(data);
        // Stored before unlock so the _transmit woken from lock can read it.
        mRxBuffer = data;
        unlock();
    }

    @Override
    public void onServicesDiscovered() {
        super.onServicesDiscovered();
        // Discovery only counts if TX notifications could be enabled, so connection reports
        // success only with notifications on.
        mServicesDiscovered = mService.enableTXNotification();
        // Wakes the discovery wait in connection.
        unlock();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        mConnected = false;
        mService.close();
        // Wakes any pending wait, such as a transmit, so it does not run to its time-out.
        unlock();
    }

    public void setType(int nModeType) {
        // TLink has a single protocol.
    }

    /**
     * With an empty address, scans and connects to the strongest match; otherwise connects to
     * address. Reports true only if services were discovered within the wait, along with the
     * address used, which is empty if the scan found nothing.
     */
    public void connection(final Context context, String address,
            ConnectReturnImpl connectReturn) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The scan and the waits below would hold the UI thread for up to 14 s: they run on a
            // worker, and the result is handed back on the UI thread.
            final String _address = address;
            final ConnectReturnImpl _connectReturn = connectReturn;
            // Created on the main thread, so runnables posted to it run on the UI thread.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connection(context, _address, new ConnectReturnImpl() {
                        @Override
                        public void connectResult(final boolean connectState, final String mac) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    _connectReturn.connectResult(connectState, mac);
                                }
                            });
                        }
                    });
                }
            }).start();
            return;
        }
        // Cleared so a discovery from an earlier link cannot count as success for this one.
        mServicesDiscovered = false;
        if (mBound) {
            Log.d(TAG, "connection ...");
            if (address.isEmpty()) {
                // Blocks up to 3000 ms; returns "" when no device matched or connect failed.
                address = scanLeDevice();
            } else if (mService != null) {
                // The connect result is not checked; success is judged only by the discovery wait
                // below.
                mService.connect(address);
            }
            // Example: the first call binds, and its thread re-runs connection; the scan finds
            // nothing, and since mTryAgain is still true, one more scan starts 100 ms later on the
            // main looper, which hands it to a worker again. This run's connectReturn is cleared
            // so only the retry reports.
            if (address.isEmpty() && mTryAgain) {
                mTryAgain = false;
                final ConnectReturnImpl _connectReturn = connectReturn;
                connectReturn = null;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connection(context, "", _connectReturn);
                    }
                }, BLE_DISCONNECT_TIME_OUT);
            }
        } else {
            // While the service is not bound, a background thread waits up to 11000 ms, or until
            // onServiceConnected unlocks it. It then re-runs connection on the UI thread, so
            // context must be an Activity. connectReturn is cleared so only the re-run reports a
            // result.
            Log.e(TAG, "Unbound Service...");

            final String _address = address;
            final ConnectReturnImpl _connectReturn = connectReturn;
            connectReturn = null;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Woken early by the unlock in onServiceConnected, or else after 11000 ms; the
                    // re-run happens even if binding never completed.
                    lock(BLE_SERVICES_DISCOVERED_TIME_OUT);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connection(context, _address, _connectReturn);
                        }
                    });
                }
            }).start();
            // Binds with the stored application context, not the caller's context.
            Intent intent = new Intent(mContext, UartService.class);
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mUARTStatusChangeReceiver,
                    makeGattUpdateIntentFilter());
            mBound = true;
            // Arms the single retry scan for the re-run.
            mTryAgain = true;
        }

        if (connectReturn != null) {
            // Waits for onServicesDiscovered, up to 11000 ms; on time-out mServicesDiscovered
            // stays false and false is reported.
            lock(BLE_SERVICES_DISCOVERED_TIME_OUT);
            mConnected = mServicesDiscovered;
            connectReturn.connectResult(mConnected, address);
        }
    }

    /**
     * Returns true in every case, and does nothing when not bound.
     */
    public Object closeConnection() {
        if (mBound && mService != null) {
            // A link that dropped by itself is not disconnected again, but is still unbound.
            if (mService.getState() != BluetoothProfile.STATE_DISCONNECTED) {
                mService.disconnect();
            }

            // After 100 ms the timer records whether the link is still up and wakes the wait;
            // onDisconnected may wake it sooner.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mConnected = mService.getState() == BluetoothGatt.STATE_CONNECTED;
                    unlock();
                    timer.cancel();
                }
            }, BLE_DISCONNECT_TIME_OUT);
            // Waits at most 1100 ms, normally just the 100 ms until the timer fires.
            lock(BLE_DISCONNECT_TIME_OUT);

            // With mBound cleared, the next connection binds and registers again.
            mContext.unbindService(mConnection);
            LocalBroadcastManager.getInstance(mContext)
                    .unregisterReceiver(mUARTStatusChangeReceiver);
            mBound = false;
        }
        return true;
    }

    /**
     * Sends one request and follows the reply tag, recursing for each further exchange; returns
     * the first mRxPosition bytes of mBuffer. transmit must have allocated mBuffer first.
     */
    private byte[] _transmit(final byte[] data) {
        // Only the first 20 bytes go out now; the rest waits for "@NEXT".
        int txPosition = data.length > MAX_BLE_BUFFER_SIZE ? MAX_BLE_BUFFER_SIZE : data.length;
        byte[] buffer = Arrays.copyOfRange(data, 0, txPosition);

        Log.e(TAG, "writeRXCharacteristic: " + bytesToHexString(buffer) + " | " + new String(buffer));
        // A reply that does not come leaves the buffer empty, not holding the previous one.
        mRxBuffer = new byte[0];
        mService.writeRXCharacteristic(buffer);
        
        // Waits up to 6000 ms for onDataAvailable.
        lock(BLE_TRANSMIT_TIME_OUT);

        if (mRxBuffer.length > 0) {
            String string = new String(mRxBuffer);
            Log.d(TAG, "mRxBuffer = " + bytesToHexString(mRxBuffer) + " |  " + string);

            // The device asks for the rest of the request. Example: for 45 bytes, bytes 0–19 go
            // first, then 20–39 and 40–44 as separate exchanges, then "@END".
            if (string.compareTo("@NEXT") == 0) {
                while (txPosition < data.length) {
                    int length = data.length - txPosition;
                    if (length > MAX_BLE_BUFFER_SIZE) {
                        length = MAX_BLE_BUFFER_SIZE;
                    }
                    
                    buffer = Arrays.copyOfRange(data, txPosition, txPosition + length);
                    mRxBuffer = _transmit(buffer);
                    string = new String(mRxBuffer);
                    Log.d(TAG, "NEXT RESULT: " + string);
                    txPosition += length;
                }
                
                // Reset so the reply to "@END" fills mBuffer from the start and becomes this
                // call's result.
                mRxPosition = 0;
                mRxBuffer = new byte[0];
                _transmit("@END".getBytes());
            } else if (string.compareTo("@END") == 0) {
                
            } else if (string.compareTo("@NULL") == 0) {
                // Tagged single replies replace the content of mBuffer from index 0, capped at 128
                // bytes.
                mRxPosition = Math.min(mRxBuffer.length, mBuffer.length);
                System.arraycopy(mRxBuffer, 0, mBuffer, 0, mRxPosition);
            } else if (string.compareTo("@ACK") == 0) {
                mRxPosition = Math.min(mRxBuffer.length, mBuffer.length);
                System.arraycopy(mRxBuffer, 0, mBuffer, 0, mRxPosition);
            } else if (string.indexOf("@ELECTRIC") == 0) {
                mRxPosition = Math.min(mRxBuffer.length, mBuffer.length);
                System.arraycopy(mRxBuffer, 0, mBuffer, 0, mRxPosition);
            } else if (string.indexOf("@GSENSOR") == 0) {
                mRxPosition = Math.min(mRxBuffer.length, mBuffer.length);
                System.arraycopy(mRxBuffer, 0, mBuffer, 0, mRxPosition);
            } else {
                // An untagged reply is a data chunk: it is appended, then "@NEXT" requests another
                // chunk until the device answers "@END" or stops answering.
                int length = mRxBuffer.length;
                // Example: with mRxPosition 120 and a 20-byte chunk, length becomes 8 and fills
                // mBuffer to 128; later chunks copy 0 bytes.
                if (mRxPosition + length > MAX_I2C_BUFFER_SIZE) {
                    length = MAX_I2C_BUFFER_SIZE - mRxPosition;
                }

                System.arraycopy(mRxBuffer, 0, mBuffer, mRxPosition, length);
                Log.d(TAG, "ArrayCopy: src = " + bytesToHexString(mRxBuffer) + " srcPos = " + 0
                        + " dst = " + bytesToHexString(mBuffer) + " dstPos = " + mRxPosition
                        + " length = " + length);

                mRxPosition += length;
                _transmit("@NEXT".getBytes());
            }
        }

        // A copy, so callers get only the valid bytes, and later transmits leave it unchanged.
        return Arrays.copyOf(mBuffer, mRxPosition);
    }

    /**
     * Resets the receive state and allocates a fresh 128-byte buffer, so each request starts from
     * an empty reply.
     */
    public byte[] transmit(final byte[] data) {
        mRxPosition = 0;
        mRxBuffer = new byte[0];
        mBuffer = new byte[MAX_I2C_BUFFER_SIZE];

        return _transmit(data);
    }

    public Object ledShow() {
        // trim removes surrounding whitespace, and the result is true only for exactly "@ACK".
        String RESULT = new String(transmit("@LED_SHOW".getBytes())).trim();
        return RESULT.equals("@ACK");
    }

    public Object shake() {
        return null;
    }

    public Object powerOff() {
        byte[] CARDS_POWER_OFF_FRAME = new byte[] {
                0x00, (byte) 0xFF, 0x00, 0x01, 0x04
        };
        byte[] RESULT = transmit(CARDS_POWER_OFF_FRAME);
        byte[] RST_OFF_RESP1 = new byte[] {
                0x40, 0x4F, 0x46, 0x46, (byte) 0x90, 0x00
        };

        // Succeeds only on a byte-for-byte match with RST_OFF_RESP1, length included.
        return Arrays.equals(RESULT, RST_OFF_RESP1);
    }

    public Object powerOn() {
        byte[] CARDS_POWER_ON_FRAME = new byte[] {
                0x00, (byte) 0xFF, 0x01, 0x00, 0x03
        };
        byte[] RESULT = transmit(CARDS_POWER_ON_FRAME);
        byte[] RST_ON_RESP3 = new byte[] {
                0x40, 0x4F, 0x4E, (byte) 0x90, 0x00
        };
        byte[] RST_ON_RESP4 = new byte[] {
                0x40, 0x4E, 0x4C, (byte) 0x90, 0x00
        };

        // RST_ON_RESP4 is checked first and reported as a failure with its own log line; any reply
        // other than RST_ON_RESP3 also fails.
        if (Arrays.equals(RESULT, RST_ON_RESP4)) {
            Log.e(TAG, "powerOn - 1280 NOT RESPONSIBLE");
            return false;
        }

        return Arrays.equals(RESULT, RST_ON_RESP3);
    }

    public Object openCommunication() {
        return null;
    }

    public Object closeCommunication() {
        return null;
    }

    public int getElectricQuantity() {
        String RESULT = new String(transmit("@ELECTRIC".getBytes())).trim();
        // Parses from index 10, one past the nine-character "@ELECTRIC" tag; non-digits there
        // throw NumberFormatException, and a reply shorter than 10 characters throws
        // StringIndexOutOfBoundsException.
        return Integer.parseInt(RESULT.substring(10));
    }

    public Object getConnectState() {
        // A cached flag set by connection, the GATT-connected broadcast, onDisconnected and
        // closeConnection; the service is not queried.
        return mConnected;
    }

    /**
     * Actions received by mUARTStatusChangeReceiver through LocalBroadcastManager.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.evmelio.t8x.ACTION_GATT_CONNECTED");
        intentFilter.addAction("cn.evmelio.t8x.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("cn.evmelio.t8x.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            UartService.LocalBinder binder = (UartService.LocalBinder) rawBinder;
            mService = binder.getService();
            // Makes this singleton the receiver of data, discovery and disconnect callbacks.
            mService.setCallback(ConnectTLinkFactoryImpl.this);

            if (mService.initialize()) {
                Log.d(TAG, "onServiceConnected: Bluetooth Initialized");
            } else {
                Log.e(TAG, "onServiceConnected: Unable to initialize Bluetooth");
            }

            // Wakes the thread started in the unbound branch of connection, even if initialize
            // failed.
            unlock();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // With mService null, connection and scanLeDevice skip their connect calls.
            mService = null;
        }
    };

    /**
     * Scans for 2000 ms and connects to the strongest matching device; returns its address, or ""
     * if none matched or connect returned false.
     */
    private String scanLeDevice() {
        final Timer timer = new Timer();

        // A one-element array lets the TimerTask hand its result back.
        final String[] RESULT = new String[1];
        RESULT[0] = "";

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stops the scan before reading the list that the scan fills.
                BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);

                String deviceAddress = "";
                Integer deviceRSSI = 0;

                List<BluetoothDevice> deviceList = mDeviceList;
                int size = deviceList.size();
                Log.d(TAG, "scanLeDevice:  Size: " + size);

                for (int index = 0; index < size; index++) {
                    BluetoothDevice device = deviceList.get(index);
                    String address = device.getAddress();
                    Integer rssi = mDevRssiValues.get(address);
                    String name = device.getName();

                    Log.d(TAG, "Name: " + name + " RSSI: " + rssi + " Mac: " + address);

                    if (name != null && name.equals("TLink Smart Card")) {
                        // The first match is taken at any RSSI, and a stronger one replaces it;
                        // for example, readings of -70 then -55 select the -55 device.
                        if (deviceAddress.isEmpty() || rssi > deviceRSSI) {
                            deviceAddress = address;
                            deviceRSSI = rssi;
                        }
                    }
                }

                if (deviceAddress.isEmpty()) {
                    Log.d(TAG, "scanLeDevice: Time out no TLink Smart Card found!");
                } else {
                    Log.d(TAG, "Connecting Device - Mac: " + deviceAddress + " RSSI: " + deviceRSSI);
                    if (mService != null) {
                        if (mService.connect(deviceAddress)) {
                            RESULT[0] = deviceAddress;
                        }
                    }
                }

                // Wakes the lock in scanLeDevice, which would otherwise wait 3000 ms.
                unlock();
                timer.cancel();
            }
        }, BLE_SCAN_TIME_OUT);

        // Only the bands seen by this scan count.
        mDeviceList.clear();
        mDevRssiValues.clear();
        BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
        // Waits up to 2000 + 1000 ms; the timer fires at 2000 ms and unlocks it.
        lock(BLE_SCAN_TIME_OUT);
        return RESULT[0];
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            addDevice(bluetoothDevice, rssi);
        }
    };

    /**
     * A device is listed once, while its RSSI is overwritten by each new reading.
     */
    private void addDevice(BluetoothDevice bluetoothDevice, int rssi) {
        if (!mDeviceList.contains(bluetoothDevice)) {
            mDeviceList.add(bluetoothDevice);
        }
        mDevRssiValues.put(bluetoothDevice.getAddress(), rssi);
    }

    /**
     * A negative timeOut waits until unlock; otherwise the wait lasts up to timeOut + 1000 ms, and
     * an interrupt also ends it. Callers cannot tell a wake-up from a time-out, so they check the
     * shared state afterwards.
     */
    private void lock(int timeOut) {
        synchronized (mLock) {
            try {
                if (timeOut < BLE_WAIT_TIME_OUT) {
                    mLock.wait();
                } else {
                    mLock.wait(timeOut + BLE_WAIT_DELAY);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void unlock() {
        synchronized (mLock) {
            // Wakes one waiting thread; if no thread is waiting, nothing happens.
            mLock.notify();
        }
    }

    /**
     * Example: {0x0A, (byte) 0xFF} gives "0A FF " with a trailing space; null or empty input gives
     * null.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv + " ");
        }
        return stringBuilder.toString();
    }

    /**
     * Lazily creates the single instance; the context passed by any later call is ignored.
     */
    public static ConnectTLinkFactoryImpl getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConnectTLinkFactoryImpl();
            mContext = context.getApplicationContext();
        }
        return mInstance;
    }
}
