package com.evvonix.rechargelibrary.util;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays a band behind Android's Bluetooth on Robolectric's GATT shadows: one service with a write and
 * a notify characteristic. Each written packet goes to the band's protocol; its answer comes back as
 * notifications of at most 20 bytes. Every GATT event reaches the app on the band's own thread, a
 * little later, as from a real link.
 */
class GattBand extends BluetoothGattCallback {

    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "band");
        t.setDaemon(true);
        return t;
    });
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final UnaryOperator<byte[]> protocol;
    private BluetoothGattCallback app;

    /** Puts the band in range at mac; protocol answers a written packet, or returns null. */
    GattBand(String mac, String srv, String write, String read, UnaryOperator<byte[]> protocol) {
        this.protocol = protocol;
        service = new BluetoothGattService(UUID.fromString(srv), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(UUID.fromString(write),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID.fromString(read), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(w);
        service.addCharacteristic(notify);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            shadow.notifyConnection(mac);
        });
    }

    private void later(Runnable event) {
        air.execute(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            event.run();
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        later(() -> app.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        later(() -> app.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        later(() -> app.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        byte[] packet = c.getValue().clone();
        later(() -> app.onCharacteristicWrite(gatt, c, status));
        later(() -> {
            byte[] answer = protocol.apply(packet);
            for (int i = 0; answer != null && i < answer.length; i += 20) {
                notify.setValue(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
                app.onCharacteristicChanged(gatt, notify);
            }
        });
    }
}
