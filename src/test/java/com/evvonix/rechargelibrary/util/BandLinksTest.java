package com.evvonix.rechargelibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;
import com.evvonix.rechargelibrary.Jobs;
import com.example.android.bluetoothlegatt.ConnectBLEFactoryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.cylalix.julinklib.ConnectJulinkFactoryImpl;
import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;
import cn.evmelio.connectfactory.ConnectTLinkFactoryImpl;
import cn.evmelio.connectfactory.UartService;
import cn.paycloud.quinticble.QuinticDeviceFactory;
import stubs.GattBand;
import stubs.SimCard;

/** Each band link connects, powers the card on and reads its number and balance through the SDK's own utils. */
@RunWith(RobolectricTestRunner.class)
public class BandLinksTest {

    private static final String MAC = "C0:11:22:33:44:55";
    private Activity activity;
    private final List<Message> inbox = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() {
        // BleService and UartService are created and bound as Android does it
        System.setProperty("robolectric.bindRealServices", "true");
        activity = Robolectric.setupActivity(Activity.class);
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
        PowerUtil.findDevice(activity, activity, "");
        until(() -> LNTReData.device != null);
        PowerUtil.PowerOn(activity, handler, activity);
        await(101);
    }

    @Test
    public void band200ReadsCardThroughPowerUtil() {
        SimCard.reset("5100000012340200", 1234);
        band200();
        String reply = null;
        String[] apdus = { "00a4000002ddf1", "00b0950808", "00a4000002ddf1", "00a4000002adf3", "805c000204" };
        for (int i = 0; i < apdus.length; i++) {
            PowerUtil.Transmission(SimCard.hex(apdus[i]), handler, activity, activity, "balance", i);
            reply = (String) await(102);
        }
        assertEquals("5100000012340200", LNTReData.sh_ljid);
        assertEquals("12.34", LNTReData.sh_log_cost(reply.substring(0, reply.length() - 4)));
    }

    @Test
    public void band200JoinsAReplyGivenInParts() {
        SimCard.reset("5100000012340200", 1234).answerInParts(3);
        band200();
        LNTReData.tc_log = new String[1];
        LNTReData.tc_byte_tab = 0;
        PowerUtil.Transmission(SimCard.hex("00b0950808"), handler, activity, activity, "", 0);
        await(102);
        assertEquals("51000000123402009000", LNTReData.tc_log[0]);
    }

    @Test
    public void failedTransmitReachesTheHandler() {
        LNTReData.connectFactoryImpl = new ConnectBLEFactoryImpl() {
            @Override
            public byte[] transmit(byte[] bytes) {
                throw new IllegalStateException(); // a link error without a message
            }
        };
        byte[][] apdus = { SimCard.hex("00a4000002ddf1") };
        ConnectImplUtil util = new ConnectImplUtil();
        util.sendTransmit(handler, 1, apdus);
        await(305);
        util.sendTransmitByKey(handler, 1, apdus, "8052");
        await(305);
        util.getBalance(handler, false);
        await(307);
        util.getBleBalance(handler, false, 205);
        await(307);
        util.getCardId(handler);
        await(311);
        util.getBleCardId(handler, 205);
        await(311);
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

    private void readsCard(ConnectFactoryImpl link, int type, String cardNo, String balance) {
        LNTReData.connectFactoryImpl = link;
        AtomicReference<Boolean> connected = new AtomicReference<>();
        link.connection(activity, MAC, (state, mac) -> connected.set(state));
        until(() -> connected.get() != null);
        assertTrue(connected.get());
        ConnectImplUtil util = new ConnectImplUtil();
        assertTrue(util.connectState());
        assertTrue((boolean) link.powerOn());
        util.getBleBalance(handler, false, type);
        assertEquals(balance, await(306));
        assertEquals(cardNo, LNTReData.ble_ljid);
    }

    /** Runs the main thread until the handler gets message what; its obj. */
    private Object await(int what) {
        Message[] got = new Message[1];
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

    private static void until(BooleanSupplier done) {
        try {
            Jobs.await("the band", done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
