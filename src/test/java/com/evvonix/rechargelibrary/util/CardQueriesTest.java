/*
 * Runs the balance and record queries once for each link type from 200 to 206, going from the
 * host's call through to its callback. links() starts a fresh process, sets a BLEProvider as the
 * Bluetooth base and installs the watch app; for 205 and 206 it also starts a simulated GATT band
 * with the UUIDs that link uses. Queries go through the Ble variants for types above 204 and
 * through BalanceUtil or RecordUtil otherwise. Each callback adds one string to results, and await
 * waits for the first one; for 201 it first taps the card on the NfcQueryActivity the query
 * opened.
 */
package com.evvonix.rechargelibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;

import com.evvonix.rechargelibrary.Jobs;
import com.evvonix.rechargelibrary.NfcQueryActivity;
import com.evvonix.rechargelibrary.impl.BalanceCallbackInterface;
import com.evvonix.rechargelibrary.impl.BalanceUtil;
import com.evvonix.rechargelibrary.impl.RechargeUtil;
import com.evvonix.rechargelibrary.impl.RecordCallbackInterface;
import com.evvonix.rechargelibrary.impl.RecordUtil;
import com.example.android.bluetoothlegatt.BLEProvider;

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
import org.robolectric.shadows.ShadowDialog;

import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;
import cn.evmelio.connectfactory.UartService;
import stubs.GattBand;
import stubs.SimTag;
import stubs.WatchApp;

/** Balance and records, from the host's call to its callback, over every link type. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = SimTag.IsoDepShadow.class)
public class CardQueriesTest {

    /**
     * The address the GATT bands of 205 and 206 answer on; mac() also gives it to 204.
     */
    private static final String MAC = "C0:11:22:33:44:55";
    /**
     * In balances' format, "balance cardNo limit", for a balance of 12.34.
     */
    private static final String BALANCE = "12.34 5100000012345678 0100&10&20&30";
    /**
     * In records' format, newest row first and each row ended with ';'.
     */
    private static final String RECORDS = "02-01  10:11 充值 50.00 元;01-02  03:04 消费 2.00 元;";

    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0}")
    public static List<Object[]> types() {
        return Arrays.asList(new Object[][] { { 200 }, { 201 }, { 202 }, { 203 }, { 204 }, { 205 }, { 206 } });
    }

    private final int type;
    private final List<String> results = new ArrayList<>();
    private Activity host;
    /**
     * These initializers run after results has been assigned, because it is declared above them;
     * declared the other way round, the callbacks would capture null.
     */
    private final BalanceCallbackInterface balances = balances(results);
    private final RecordCallbackInterface records = records(results);

    /** A balance callback that adds "balance cardNo limit", or the reason it failed, to results. */
    static BalanceCallbackInterface balances(List<String> results) {
        return new BalanceCallbackInterface() {
            public void onSuccess(String status, String balance, String cardNo, String limit) {
                results.add(balance + " " + cardNo + " " + limit);
            }

            public void onFail(String reason) {
                results.add(reason);
            }
        };
    }

    /** A records callback that adds the rows as "date type cost;...", or the reason it failed, to results. */
    static RecordCallbackInterface records(List<String> results) {
        return new RecordCallbackInterface() {
            public void onSuccess(String status, List<Map<String, Object>> list) {
                StringBuilder rows = new StringBuilder();
                for (Map<String, Object> row : list) {
                    // A key missing from a row would show as "null" in the joined string.
                    rows.append(row.get("sh_date")).append(' ').append(row.get("sh_type")).append(' ').append(row.get("sh_cost")).append(';');
                }
                results.add(rows.toString());
            }

            public void onFail(String reason) {
                results.add(reason);
            }
        };
    }

    public CardQueriesTest(int type) {
        this.type = type;
    }

    @Before
    public void links() throws Exception {
        Application app = Jobs.freshProcess();
        // Set before the host activity starts and cleared in services(), because system properties
        // are shared by every test in the JVM.
        System.setProperty("robolectric.bindRealServices", "true");
        host = Robolectric.setupActivity(Activity.class);
        RechargeUtil.setBluetoothBase(app, new BLEProvider());
        WatchApp.install(app, "2.3.0");
        if (type == 205) {
            ServicePropEntity se = BleManager.getInstance().getSeChara();
            // The band is registered under MAC with the SE characteristic's service, write and
            // read UUIDs taken from BleManager.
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
        // 200 gives Jobs.BAND, 201 to 203 give "", 204 to 206 give MAC.
        return type == 200 ? Jobs.BAND : type > 203 ? MAC : "";
    }

    private void await() throws InterruptedException {
        if (type == 201) {
            // Jobs.next finds the NfcQueryActivity the query started, and Jobs.tap holds the card
            // to it.
            Jobs.tap(Jobs.next(host, NfcQueryActivity.class));
        }
        Jobs.await("the callback", () -> !results.isEmpty());
    }

    private void queryBalance() {
        // Only 205 and 206 go through the Ble entry points.
        if (type > 204) {
            BalanceUtil.queryBleBalance(host, host, type, mac(), "广州市", false, balances);
        } else {
            BalanceUtil.queryBalance(host, host, type, mac(), "广州市", false, balances);
        }
    }

    @Test
    public void balance() throws Exception {
        queryBalance();
        await();
        assertEquals(BALANCE, results.get(0));
    }

    private void queryRecords() {
        if (type > 204) {
            RecordUtil.recordBleQuery(host, host, type, mac(), false, records);
        } else {
            RecordUtil.recordQuery(host, host, type, mac(), false, records);
        }
    }

    @Test
    public void records() throws Exception {
        queryRecords();
        await();
        assertEquals(RECORDS, results.get(0));
    }

    /** Records read over this link after records read over NFC list the card's records once. */
    @Test
    public void recordsAfterNfcRecords() throws Exception {
        RecordUtil.recordQuery(host, host, 201, "", false, records);
        Jobs.tap(Jobs.next(host, NfcQueryActivity.class));
        Jobs.await("the NFC records", () -> !results.isEmpty());
        // Removing the NFC result leaves results empty, so the second query's result is the one at
        // index 0.
        assertEquals(RECORDS, results.remove(0));
        queryRecords();
        await();
        // The expected string holds each record once, so rows repeated from the first read would
        // fail the check.
        assertEquals(RECORDS, results.get(0));
    }

    /**
     * With Bluetooth off, a Bluetooth link's balance query asks to turn it on, and goes on once the user agrees; NFC
     * and the SIM need no Bluetooth.
     */
    @Test
    public void balanceWithBluetoothOff() throws Exception {
        // Every type runs with Bluetooth off; only the dialog step depends on the type.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        queryBalance();
        if (type != 201 && type != 203) {
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            // The button's id is looked up by name at run time, so it must match the resource the
            // SDK's dialog uses.
            prompt.findViewById(host.getResources().getIdentifier("lntsdk_connect_dialog_positive", "id", host.getPackageName())).performClick();
        }
        await();
        assertEquals(BALANCE, results.get(0));
    }
}
