/*
 * Connects each kind of band link to a stub GattBand in front of the stub SimCard, then reads the
 * card through the SDK's PowerUtil and ConnectImplUtil. Results arrive as messages: the handler
 * copies them into inbox, and await(what) runs the main looper until one with that what arrives.
 * The BleService tests bind the service directly and watch its callbacks through events. Links are
 * process-wide singletons, so a test that moves one puts it back.
 */
package com.evvonix.rechargelibrary.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;
import com.evvonix.rechargelibrary.Jobs;
import com.example.android.bluetoothlegatt.ConnectBLEFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import cn.com.cylalix.bleservice.BleService;
import cn.com.cylalix.bleservice.IBleCallback;
import cn.com.cylalix.bleservice.IBleService;
import cn.com.cylalix.julinklib.ConnectJulinkFactoryImpl;
import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;
import cn.evmelio.connectfactory.ConnectTLinkFactoryImpl;
import cn.evmelio.connectfactory.UartService;
import cn.paycloud.quinticble.QuinticDeviceFactory;
import stubs.GattBand;
import stubs.SimCard;

/**
 * Each band link connects, powers the card on and reads its number and balance through the SDK's own utils;
 * the Julink link's BleService is also driven on its own, as its client calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class BandLinksTest {

    private static final String MAC = "C0:11:22:33:44:55";
    private Activity activity;
    private final List<Message> inbox = new ArrayList<>();
    private Handler handler;
    /**
     * Service, write and read characteristic UUIDs that the Julink band stub and the direct
     * BleService tests both use.
     */
    private final ServicePropEntity se = BleManager.getInstance().getSeChara();
    private ServiceController<BleService> bleService;
    private IBleService ble;
    /**
     * Synchronized, since the service's callbacks and the polling test may touch the list from
     * different threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** BleService's client; it takes a reply of one packet and clears it at the first notification. */
    private final IBleCallback client = new IBleCallback.Stub() {
        @Override
        public void setBleSwitch(int nPower) {
        }

        @Override
        public void setBleState(int nState) {
            events.add("state " + nState);
        }

        @Override
        public void onServicesDiscovered() {
            events.add("discovered");
        }

        @Override
        public void onCharacteristicWrite(String uuid) {
        }

        @Override
        public void onDescriptorWrite(String uuid) {
        }

        @Override
        public void onCharacteristicChanged(String uuid) throws RemoteException {
            events.add("changed");
            // Only the first notification clears the held reply; later ones accumulate into it.
            if (Collections.frequency(events, "changed") == 1) {
                ble.cleanResp();
            }
        }
    };

    @Before
    public void setUp() {
        // BleService and UartService are created and bound as Android does it
        System.setProperty("robolectric.bindRealServices", "true");
        activity = Robolectric.setupActivity(Activity.class);
        // The SDK keeps its stored MAC in LNTReData.mShared, which would otherwise be unset in
        // this process.
        LNTReData.mShared = activity.getSharedPreferences("recharge_mac", Context.MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                inbox.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Finds the band of type 200 and powers its card on. */
    private void band200() {
        LNTReData.quinticDeviceFactory = QuinticDeviceFactory.getInstance(activity);
        // An empty MAC lets the SDK pick the band it finds; the device appears later in
        // LNTReData.device.
        PowerUtil.findDevice(activity, activity, "");
        until(() -> LNTReData.device != null);
        PowerUtil.PowerOn(activity, handler, activity);
        // 101 is the message that follows PowerOn.
        await(101);
    }

    @Test
    public void band200ReadsCardThroughPowerUtil() {
        SimCard.reset("5100000012340200", 1234);
        band200();
        String reply = null;
        String[] apdus = { "00a4000002ddf1", "00b0950808", "00a4000002ddf1", "00a4000002adf3", "805c000204" };
        for (int i = 0; i < apdus.length; i++) {
            // The index i goes with each command; each command's reply arrives as message 102.
            PowerUtil.Transmission(SimCard.hex(apdus[i]), handler, activity, activity, "balance", i);
            reply = (String) await(102);
        }
        assertEquals("5100000012340200", LNTReData.sh_ljid);
        // The last reply, less its final four hex characters, read as 1234 hundredths gives
        // "12.34".
        assertEquals("12.34", LNTReData.sh_log_cost(reply.substring(0, reply.length() - 4)));
    }

    @Test
    public void band200JoinsAReplyGivenInParts() {
        // The card answers in three parts, which Transmission must join into one reply.
        SimCard.reset("5100000012340200", 1234).answerInParts(3);
        band200();
        LNTReData.tc_log = new String[1];
        // Transmission writes into tc_log at tc_byte_tab, so both are set up for a single reply.
        LNTReData.tc_byte_tab = 0;
        PowerUtil.Transmission(SimCard.hex("00b0950808"), handler, activity, activity, "", 0);
        await(102);
        assertEquals("51000000123402009000", LNTReData.tc_log[0]);
    }

    @Test
    public void failedTransmitReachesTheHandler() {
        byte[][] reply = { null };
        int[] powerOffs = { 0 };
        // A link whose transmit throws while reply[0] is null and returns reply[0] once it is set;
        // powerOff calls are counted.
        LNTReData.connectFactoryImpl = new ConnectBLEFactoryImpl() {
            @Override
            public byte[] transmit(byte[] bytes) {
                if (reply[0] == null) {
                    throw new IllegalStateException(); // a link error without a message
                }
                return reply[0];
            }

            @Override
            public Object powerOff() {
                powerOffs[0]++;
                return true;
            }
        };
        byte[][] apdus = { SimCard.hex("00a4000002ddf1") };
        ConnectImplUtil util = new ConnectImplUtil();
        // Each failing call reports its own code: 305 for the transmits, 307 for the balance
        // reads, 311 for the card-number reads.
        util.sendTransmit(handler, 1, apdus);
        await(305);
        util.sendTransmitByKey(handler, 1, apdus, "8052");
        await(305);
        util.getBalance(handler, false);
        await(307);
        util.getBleBalance(handler, false, 205);
        await(307);
        // Reset, so only the card-number reads are counted: two with the thrown error and two with
        // the error reply give 4.
        powerOffs[0] = 0;
        util.getCardId(handler);
        await(311);
        util.getBleCardId(handler, 205);
        await(311);
        reply[0] = SimCard.hex("6a82"); // the card has no such file
        util.getCardId(handler);
        await(311);
        util.getBleCardId(handler, 205);
        await(311);
        assertEquals("each failed card number read switches the card off", 4, powerOffs[0]);
    }

    @Test
    public void linkLove204ReadsCardThroughConnectImplUtil() {
        SimCard.reset("5100000012340204", 2040);
        readsCard(ConnectBLEFactoryImpl.getInstance(activity.getApplicationContext(), null), 204, "5100000012340204", "20.40");
    }

    @Test
    public void julink205ReadsCardOverBleService() {
        SimCard.reset("5100000012340205", 2345);
        ServicePropEntity se = BleManager.getInstance().getSeChara();
        new GattBand(MAC, se.getSrv(), se.getWri(), se.getRead(), GattBand.julinkBand());
        readsCard(ConnectJulinkFactoryImpl.getInstance(activity.getApplicationContext()), 205, "5100000012340205", "23.45");
    }

    @Test
    public void tlink206ReadsCardOverUartService() {
        SimCard.reset("5100000012340206", 678);
        new GattBand(MAC, UartService.RX_SERVICE_UUID.toString(), UartService.RX_CHAR_UUID.toString(),
                UartService.TX_CHAR_UUID.toString(), GattBand.tlinkBand());
        readsCard(ConnectTLinkFactoryImpl.getInstance(activity), 206, "5100000012340206", "6.78");
    }

    @Test
    public void bleServiceKeepsOneGattClientAndClosesItAtDestroy() throws Exception {
        // A band that never answers; before any connection, readRequest returns false.
        bleService(packet -> null);
        assertFalse(ble.readRequest(se.getSrv(), se.getRead()));
        ble.connect(MAC);
        // remove consumes the event, so the second connect must raise a new one.
        until(() -> events.remove("state 22"));
        ble.connect(MAC);
        until(() -> events.remove("state 22"));
        String far = "C0:11:22:33:44:66"; // no band answers there: the service stays connecting
        ble.connect(far);
        ble.connect(far);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothGatt> gatts = new ArrayList<>(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts());
        gatts.addAll(shadowOf(adapter.getRemoteDevice(far)).getBluetoothGatts());
        // Four connect calls leave three GATT clients across both addresses, and destroy must
        // close every one.
        assertEquals(3, gatts.size());
        bleService.destroy();
        for (BluetoothGatt gatt : gatts) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void bleServiceSendsAMessagePushedWhileAnotherIsInPackets() throws Exception {
        ByteArrayOutputStream band = new ByteArrayOutputStream();
        // The band only records what is written to it and never answers.
        connectedBleService(1, packet -> {
            band.write(packet, 0, packet.length);
            return null;
        });
        byte[] first = new byte[25];
        Arrays.fill(first, (byte) 1);
        ble.sendData(se.getSrv(), se.getWri(), first);
        ble.sendData(se.getSrv(), se.getWri(), new byte[] { 2, 2, 2, 2, 2 });
        // 25 bytes of 1 then 5 of 2: the band must get all 30, the first message whole before the
        // second.
        until(() -> band.size() >= 30);
        byte[] both = Arrays.copyOf(first, 30);
        Arrays.fill(both, 25, 30, (byte) 2);
        assertArrayEquals(both, band.toByteArray());
    }

    @Test
    public void bleServiceMergesWhatTheBandSendsUnasked() throws Exception {
        // the band answers the command in one packet, then sends 45 bytes of its own
        byte[] answer = new byte[65];
        Arrays.fill(answer, 0, 20, (byte) 1);
        Arrays.fill(answer, 20, 65, (byte) 7);
        connectedBleService(2, packet -> answer);
        ble.sendData(se.getSrv(), se.getWri(), new byte[] { 1 });
        // 65 bytes come as four notifications, the first carrying bytes 0 to 19. The client clears
        // those, so getResp holds bytes 20 to 64, all 7s.
        until(() -> Collections.frequency(events, "changed") == 4);
        assertArrayEquals(Arrays.copyOfRange(answer, 20, 65), ble.getResp());
    }

    /** BleService as the Julink link binds it, with a band at MAC that answers each written packet. */
    private void bleService(UnaryOperator<byte[]> protocol) throws RemoteException {
        new GattBand(MAC, se.getSrv(), se.getWri(), se.getRead(), protocol);
        bleService = Robolectric.buildService(BleService.class);
        // Binds as a client would: onBind gives the binder, and asInterface wraps it.
        ble = IBleService.Stub.asInterface(bleService.create().get().onBind(new Intent()));
        ble.registerCallback(client);
    }

    private void connectedBleService(int mode, UnaryOperator<byte[]> protocol) throws RemoteException {
        bleService(protocol);
        // The mode is set before connecting, and the connection must report state 22 before
        // discovery starts.
        ble.setMode(mode);
        ble.connect(MAC);
        until(() -> events.contains("state 22"));
        ble.discoverServices();
        until(() -> events.contains("discovered"));
    }

    @Test
    public void tlink206ConnectsOffTheUiThread() {
        tlinkBand(MAC, GattBand.tlinkBand());
        ConnectTLinkFactoryImpl link = ConnectTLinkFactoryImpl.getInstance(activity);
        assertEquals(MAC, connect(link, MAC));
        assertEquals(MAC, connect(link, MAC)); // the service is bound now, so this one connects straight away
    }

    @Test
    public void tlink206FirstConnectWaitsForTheBinding() throws Exception {
        String mac = "C0:11:22:33:44:88";
        tlinkBand(mac, GattBand.tlinkBand());
        // Clears the singleton, so getInstance builds a link whose service is not bound yet.
        Field instance = ConnectTLinkFactoryImpl.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null); // a process that has not bound the service yet
        ConnectTLinkFactoryImpl link = ConnectTLinkFactoryImpl.getInstance(activity);
        AtomicReference<String> took = new AtomicReference<>();
        link.connection(activity, mac, (state, address) -> took.set(state ? address : "failed"));
        Thread.sleep(2500); // the screen takes its time to come up, so the binding is answered late
        until(() -> took.get() != null);
        assertEquals(mac, took.get());
    }

    @Test
    public void tlink206ScanTakesOnlyBandsStillInRange() {
        String near = "C0:11:22:33:44:66";
        tlinkBand(MAC, GattBand.tlinkBand());
        tlinkBand(near, GattBand.tlinkBand());
        ConnectTLinkFactoryImpl link = ConnectTLinkFactoryImpl.getInstance(activity);
        // Both bands answer the scan; the one at -40 wins over the one at -60.
        assertEquals(near, connect(link, "", near, -40, MAC, -60));
        assertEquals(MAC, connect(link, "", MAC, -60)); // the near band has gone
    }

    @Test
    public void tlink206TransmitEndsWhenTheBandFallsSilent() throws InterruptedException {
        // The card gets a record and a selection before the band connects, so the read below has
        // something to return.
        SimCard card = SimCard.reset("5100000012340206", 678);
        card.addRecord(6, 200, "20240102030405");
        card.transmit(SimCard.hex("00a4000002adf3"));
        AtomicBoolean silent = new AtomicBoolean();
        UnaryOperator<byte[]> band = GattBand.tlinkBand();
        String mac = "C0:11:22:33:44:77"; // a band of its own, not one an earlier test left connected
        // Once silent is set, the band drops packets equal to "@NEXT" and answers every other
        // packet as before.
        tlinkBand(mac, packet -> silent.get() && new String(packet).equals("@NEXT") ? null : band.apply(packet));
        ConnectTLinkFactoryImpl link = ConnectTLinkFactoryImpl.getInstance(activity);
        assertEquals(mac, connect(link, mac));
        silent.set(true); // the record's answer takes two packets; the band sends the first only
        byte[][] reply = new byte[1][];
        Thread transmit = new Thread(() -> reply[0] = link.transmit(SimCard.hex("00b201c400")));
        transmit.start();
        // Waits at most 20 seconds for transmit to give up.
        transmit.join(20000);
        assertFalse("transmit still waits", transmit.isAlive());
        // Only the first packet came, and transmit returns those 20 bytes.
        assertEquals(20, reply[0].length);
        tlinkBand(MAC, GattBand.tlinkBand());
        assertEquals(MAC, connect(link, MAC)); // the link one process keeps goes back to the band the other tests use
    }

    private static void tlinkBand(String mac, UnaryOperator<byte[]> protocol) {
        new GattBand(mac, UartService.RX_SERVICE_UUID.toString(), UartService.RX_CHAR_UUID.toString(),
                UartService.TX_CHAR_UUID.toString(), protocol);
    }

    /**
     * Connects from the UI thread, which the call must not hold; with no MAC, the bands given as
     * (mac, rssi) pairs answer the scan. The MAC it reports, or "failed".
     */
    private String connect(ConnectFactoryImpl link, String mac, Object... bands) {
        AtomicReference<String> took = new AtomicReference<>();
        link.connection(activity, mac, (state, address) -> took.set(state ? address : "failed"));
        // A null here means the result was not reported on the calling thread before connection
        // returned.
        assertNull("connection() held the UI thread", took.get());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (bands.length > 0) {
            // With bands to report, waits until the link has started its LE scan.
            until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        }
        for (int i = 0; i < bands.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice((String) bands[i]);
            // Each band is named as a TLink band and reported to the scan with its rssi.
            shadowOf(device).setName("TLink Smart Card");
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, (Integer) bands[i + 1], new byte[0]);
        }
        until(() -> took.get() != null);
        return took.get();
    }

    private void readsCard(ConnectFactoryImpl link, int type, String cardNo, String balance) {
        // ConnectImplUtil reaches the card through the static connectFactoryImpl, so the link
        // under test is installed there first.
        LNTReData.connectFactoryImpl = link;
        AtomicReference<Boolean> connected = new AtomicReference<>();
        link.connection(activity, MAC, (state, mac) -> connected.set(state));
        until(() -> connected.get() != null);
        assertTrue(connected.get());
        ConnectImplUtil util = new ConnectImplUtil();
        assertTrue(util.connectState());
        assertTrue((boolean) link.powerOn());
        // The balance comes back as message 306, and the card number is left in ble_ljid.
        util.getBleBalance(handler, false, type);
        assertEquals(balance, await(306));
        assertEquals(cardNo, LNTReData.ble_ljid);
    }

    /** Runs the main thread until the handler gets message what; its obj. */
    private Object await(int what) {
        Message[] got = new Message[1];
        // Takes the first message with that what and removes it, so a later await for the same
        // code needs a new message; returning right after the removal ends the iteration.
        until(() -> {
            for (Message m : inbox) {
                if (m.what == what) {
                    inbox.remove(m);
                    got[0] = m;
                    return true;
                }
            }
            return false;
        });
        return got[0].obj;
    }

    /**
     * Turns an interruption into a test failure, so the callers need not declare it.
     */
    private static void until(BooleanSupplier done) {
        try {
            Jobs.await("the band", done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
