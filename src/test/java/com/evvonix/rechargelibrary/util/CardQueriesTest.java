package com.evvonix.rechargelibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.nfc.tech.IsoDep;

import com.evvonix.rechargelibrary.Jobs;
import com.evvonix.rechargelibrary.NfcQueryActivity;
import com.evvonix.rechargelibrary.impl.Balance;
import com.evvonix.rechargelibrary.impl.BalanceCallbackInterface;
import com.evvonix.rechargelibrary.impl.BalanceUtil;
import com.evvonix.rechargelibrary.impl.RechargeUtil;
import com.evvonix.rechargelibrary.impl.Record;
import com.evvonix.rechargelibrary.impl.RecordCallbackInterface;
import com.evvonix.rechargelibrary.impl.RecordUtil;
import com.example.android.bluetoothlegatt.BLEProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;
import cn.evmelio.connectfactory.UartService;
import cn.paycloud.quinticble.QuinticDeviceFactory;
import stubs.GattBand;
import stubs.SimTag;
import stubs.WatchApp;

/** Balance and records, from the host's call to its callback, over every link type. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = SimTag.IsoDepShadow.class)
public class CardQueriesTest {

    private static final String MAC = "C0:11:22:33:44:55";
    private static final String BALANCE = "12.34 5100000012345678 0100&10&20&30";
    private static final String RECORDS = "02-01  10:11 充值 50.00 元;01-02  03:04 消费 2.00 元;";

    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0}")
    public static List<Object[]> types() {
        return Arrays.asList(new Object[][] { { 200 }, { 201 }, { 202 }, { 203 }, { 204 }, { 205 }, { 206 } });
    }

    private final int type;
    private final List<String> results = new ArrayList<>();
    private Activity host;
    private final BalanceCallbackInterface balances = new BalanceCallbackInterface() {
        public void onSuccess(String status, String balance, String cardNo, String limit) {
            results.add(balance + " " + cardNo + " " + limit);
        }

        public void onFail(String reason) {
            results.add(reason);
        }
    };
    private final RecordCallbackInterface records = new RecordCallbackInterface() {
        public void onSuccess(String status, List<Map<String, Object>> list) {
            StringBuilder rows = new StringBuilder();
            for (Map<String, Object> row : list) {
                rows.append(row.get("sh_date")).append(' ').append(row.get("sh_type")).append(' ').append(row.get("sh_cost")).append(';');
            }
            results.add(rows.toString());
        }

        public void onFail(String reason) {
            results.add(reason);
        }
    };

    public CardQueriesTest(int type) {
        this.type = type;
    }

    @Before
    public void links() throws Exception {
        Application app = Jobs.freshProcess();
        System.setProperty("robolectric.bindRealServices", "true");
        host = Robolectric.setupActivity(Activity.class);
        RechargeUtil.setBluetoothBase(app, new BLEProvider());
        WatchApp.install(app, "2.3.0");
        if (type == 205) {
            ServicePropEntity se = BleManager.getInstance().getSeChara();
            new GattBand(MAC, se.getSrv(), se.getWri(), se.getRead(), GattBand.julinkBand());
        } else if (type == 206) {
            new GattBand(MAC, UartService.RX_SERVICE_UUID.toString(), UartService.RX_CHAR_UUID.toString(),
                    UartService.TX_CHAR_UUID.toString(), GattBand.tlinkBand());
        }
    }

    @After
    public void services() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private String mac() {
        return type == 200 ? Jobs.BAND : type > 203 ? MAC : "";
    }

    private void await() throws InterruptedException {
        if (type == 201) {
            Jobs.tap(Jobs.next(host, NfcQueryActivity.class));
        }
        Jobs.await("the callback", () -> !results.isEmpty());
    }

    private void queryBalance() {
        if (type > 204) {
            BalanceUtil.queryBleBalance(host, host, type, mac(), "广州市", false, balances);
        } else {
            BalanceUtil.queryBalance(host, host, type, mac(), "广州市", false, balances);
        }
    }

    /** A tapped card that gives its number once, then answers the next read of it with 6A82. */
    @Implements(IsoDep.class)
    public static class CardReadOnce extends SimTag.IsoDepShadow {
        static int reads;

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            return data[1] == (byte) 0xB0 && ++reads > 1 ? new byte[] { 0x6A, (byte) 0x82 } : super.transceive(data);
        }
    }

    @Test
    @Config(shadows = CardReadOnce.class)
    public void nfcBalanceWhenTheCardRefusesToReadItsNumberAgain() throws Exception {
        assumeTrue(type == 201);
        CardReadOnce.reads = 0;
        queryBalance();
        await();
        assertEquals("12.34 - 0100&10&20&30", results.get(0));
    }

    @Test
    public void balance() throws Exception {
        queryBalance();
        await();
        assertEquals(BALANCE, results.get(0));
    }

    @Test
    public void records() throws Exception {
        if (type > 204) {
            RecordUtil.recordBleQuery(host, host, type, mac(), false, records);
        } else {
            RecordUtil.recordQuery(host, host, type, mac(), false, records);
        }
        await();
        assertEquals(RECORDS, results.get(0));
    }

    /** Records read over the band after records read over NFC list the card's records once. */
    @Test
    public void bandRecordsAfterNfcRecords() throws Exception {
        assumeTrue(type == 200);
        RecordUtil.recordQuery(host, host, 201, "", false, records);
        Jobs.tap(Jobs.next(host, NfcQueryActivity.class));
        Jobs.await("the NFC records", () -> results.size() == 1);
        RecordUtil.recordQuery(host, host, type, mac(), false, records);
        Jobs.await("the band's records", () -> results.size() == 2);
        assertEquals(Arrays.asList(RECORDS, RECORDS), results);
    }

    /** With Bluetooth off, the balance query asks to turn it on; the user agrees and the query goes on. */
    @Test
    public void balanceOnceBluetoothIsTurnedOn() throws Exception {
        assumeTrue(type != 201 && type != 203);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        queryBalance();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(host.getResources().getIdentifier("lntsdk_connect_dialog_positive", "id", host.getPackageName())).performClick();
        await();
        assertEquals(BALANCE, results.get(0));
    }

    /** The band drops a command mid-query; the same query object, asked again, reads the whole card. */
    @Test
    public void queryAgainAfterADroppedCommand() throws Exception {
        assumeTrue(type == 200);
        host.getSharedPreferences("recharge_mac", Context.MODE_PRIVATE).edit().putString("mac", Jobs.BAND).commit();
        QuinticDeviceFactory band = QuinticDeviceFactory.getInstance(host);
        Balance balance = new Balance();
        band.dropAfter(4);
        balance.queryBalance(host, host, type, true, false, balances);
        Jobs.await("the failed balance", () -> results.size() == 1);
        balance.queryBalance(host, host, type, true, false, balances);
        Jobs.await("the balance", () -> results.size() == 2);
        Record record = new Record();
        band.dropAfter(4);
        record.queryRecord(host, host, type, false, records);
        Jobs.await("the failed records", () -> results.size() == 3);
        record.queryRecord(host, host, type, false, records);
        Jobs.await("the records", () -> results.size() == 4);
        assertEquals(Arrays.asList("查询失败", BALANCE, "消息发送失败", RECORDS), results);
    }
}
