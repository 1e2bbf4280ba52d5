// Stand-in for the BLE bands 205 (Julink) and 206 (TLink), devices: a band behind Android's Bluetooth on Robolectric's GATT shadows, with each band's protocol in front of the simulated card.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import cn.com.cylalix.slmlib.CardManager;

/**
 * Plays a band behind Android's Bluetooth on Robolectric's GATT shadows: one service with a write and
 * a notify characteristic. Each written packet goes to the band's protocol; its answer comes back as
 * notifications of at most 20 bytes. Every GATT event reaches the app on the band's own thread, a
 * little later, as from a real link.
 */
public class GattBand extends BluetoothGattCallback {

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
    public GattBand(String mac, String srv, String write, String read, UnaryOperator<byte[]> protocol) {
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

    /** The Julink band: CardManager's frames in, the card's answers framed back. */
    public static UnaryOperator<byte[]> julinkBand() {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        return packet -> {
            in.write(packet, 0, packet.length);
            byte[] f = in.toByteArray();
            int len = f.length < 3 ? Integer.MAX_VALUE : ((f[1] & 0xff) << 8) | (f[2] & 0xff);
            if (f.length < 3 + len) {
                return null;
            }
            in.reset();
            byte[] payload = Arrays.copyOfRange(f, 3, 3 + len);
            return CardManager.frame(0x80 | f[0], f[0] == CardManager.CMD_SE_DATA ? SimCard.get().transmit(payload) : payload);
        };
    }

    /**
     * The TLink band's UART: a 20-byte packet opens a long command (@NEXT, then @ACK per packet until
     * @END); the answer goes out 20 bytes per packet, the next on @NEXT, then @END.
     */
    public static UnaryOperator<byte[]> tlinkBand() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        List<byte[]> answer = new ArrayList<>();
        return packet -> {
            String text = new String(packet);
            if (text.equals("@NEXT") && command.size() == 0) {
                return answer.isEmpty() ? "@END".getBytes() : answer.remove(0);
            }
            if (!text.equals("@END")) {
                command.write(packet, 0, packet.length);
                if (packet.length == 20 || command.size() > packet.length) {
                    return command.size() == packet.length ? "@NEXT".getBytes() : "@ACK".getBytes();
                }
            }
            byte[] c = command.toByteArray();
            command.reset();
            byte[] r = Arrays.equals(c, SimCard.hex("00FF010003")) ? SimCard.hex("404F4E9000")
                    : Arrays.equals(c, SimCard.hex("00FF000104")) ? SimCard.hex("404F46469000") : SimCard.get().transmit(c);
            answer.clear();
            for (int i = 0; i < r.length; i += 20) {
                answer.add(Arrays.copyOfRange(r, i, Math.min(r.length, i + 20)));
            }
            return answer.remove(0);
        };
    }
}
