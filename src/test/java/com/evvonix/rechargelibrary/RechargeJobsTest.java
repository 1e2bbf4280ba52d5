/*
 * Drives the SDK's top-up screens end to end under Robolectric, from the host's call through
 * ConnectionActivity and RechargeActivity to ConfirmActivity. The helper order places a 50-yuan
 * order and topUp pays and loads it. The tests share static SDK state in LNTReData and the stub
 * server and SIM card reached through Jobs, so each test starts from Jobs.freshProcess. Every
 * await polls the main looper until its condition holds.
 */
package com.evvonix.rechargelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvonix.rechargelibrary.impl.AddRechargeUtil;
import com.evvonix.rechargelibrary.impl.RechargeCallbackInterface;
import com.evvonix.rechargelibrary.impl.RechargeUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.PayControl;
import com.example.android.bluetoothlegatt.BLEProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;
import cn.paycloud.quinticble.QuinticDevice;
import stubs.GattBand;
import stubs.PayApp;
import stubs.SimCard;
import stubs.SimTag;
import stubs.WatchApp;

/**
 * A top-up from RechargeUtil.recharge (or bleRecharge) to ConfirmActivity (one link of each family), an
 * unpaid order, a BLE band with no MAC, the replenishing of a paid order that was never loaded, and unbinding the band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimTag.IsoDepShadow.class)
public class RechargeJobsTest {

    /**
     * The band address used both for the Julink GattBand and as the MAC given to bleRecharge.
     */
    private static final String BLE_MAC = "C0:11:22:33:44:55";
    private Activity host;
    /**
     * Success statuses and failure reasons land in one list, in arrival order, so a test can
     * compare its whole toString, as in "[SUCCESS]".
     */
    private final List<String> results = new ArrayList<>();
    private final RechargeCallbackInterface callback = new RechargeCallbackInterface() {
        public void onSuccess(String status) {
            results.add(status);
        }

        public void onFail(String reason) {
            results.add(reason);
        }
    };

    /**
     * Runs before every test: a fresh process resets the SDK's statics, then the pay and watch
     * apps are installed at fixed versions on that new application.
     */
    @Before
    public void device() throws Exception {
        Application app = Jobs.freshProcess();
        host = Robolectric.setupActivity(Activity.class);
        PayApp.install(app, "2.0");
        WatchApp.install(app, "2.3.0");
    }

    @After
    public void tearDown() {
        // Undoes the two switches a test may set, the real-service binding from julinkBand and the
        // dropped band command, so the next test sees a normal band.
        System.clearProperty("robolectric.bindRealServices");
        QuinticDevice.dropping = null;
    }

    /** The Julink band (205) in range, its BleService created and bound as Android does it. */
    private static void julinkBand() {
        // Lets Robolectric create and bind the real BleService when the SDK binds it, instead of
        // leaving the binding unanswered.
        System.setProperty("robolectric.bindRealServices", "true");
        ServicePropEntity se = BleManager.getInstance().getSeChara();
        // The GattBand instance is not kept; only its construction is needed, to put the band at
        // BLE_MAC.
        new GattBand(BLE_MAC, se.getSrv(), se.getWri(), se.getRead(), GattBand.julinkBand());
    }

    /** From the host's call to the pay screen: the connection screen shows the card, 50 yuan is ordered. */
    private RechargeActivity order(int type, String mac) throws Exception {
        // Types above LINKLOVE go through the BLE entry point with the given MAC, and every lower
        // type goes through recharge.
        if (type > RechargeUtil.LINKLOVE) {
            RechargeUtil.bleRecharge(host, type, mac, "alice", callback);
        } else {
            RechargeUtil.recharge(host, type, mac, "alice", callback);
        }
        ActivityController<ConnectionActivity> connection = Jobs.next(host, ConnectionActivity.class);
        // Type 201 is the NFC path: its screen uses the _nfc views and needs a card tap before it
        // shows a number.
        if (type == 201) {
            Jobs.tap(connection);
        }
        TextView card = Jobs.view(connection.get(), type == 201 ? "lntsdk_cardid_nfc" : "lntsdk_card_id");
        // Compares only from the seventh character of Jobs.CARD on, so the prefix the screen shows
        // may differ.
        Jobs.await("the card number", () -> card.getText().toString().endsWith(Jobs.CARD.substring(6)));
        click(Jobs.view(connection.get(), type == 201 ? "lntsdk_btn_recharge_nfc" : "lntsdk_btn_recharge"));
        RechargeActivity recharge = Jobs.next(connection.get(), RechargeActivity.class).get();
        ((Spinner) Jobs.view(recharge, "lntsdk_spinner1")).setSelection(2);
        click(Jobs.view(recharge, "lntsdk_btn_lnt_recharge"));
        // The order number only appears in the static createAutoLoadOrder_order once the server
        // has answered, so the test polls for it.
        Jobs.await("the order", () -> LNTReData.createAutoLoadOrder_order != null);
        return recharge;
    }

    /** The test pays the order, the pay screen answers, the card is loaded and the host told. */
    private void topUp(int type, String mac) throws Exception {
        RechargeActivity recharge = order(type, mac);
        // The stub server must see the order as paid before the pay screen answers, or the SDK
        // stops at the unpaid notice.
        Jobs.server.markPaid(LNTReData.createAutoLoadOrder_order);
        PayApp.answer(recharge);
        Activity confirm = Jobs.next(recharge, ConfirmActivity.class).get();
        // Starting balance 1234 plus the 5000 ordered gives 6234.
        assertEquals(1234 + 5000, SimCard.get().getBalance());
        // 6234 in hundredths shows as 62.34.
        assertEquals("余    额：62.34 元", ((TextView) Jobs.view(confirm, "lntsdk_cz_ok_date")).getText().toString());
        click(Jobs.view(confirm, "lntsdk_cz_ok_button"));
        // Only onSuccess ran, once; any failure reason would also appear in the list.
        assertEquals("[SUCCESS]", results.toString());
    }

    /** Versions are compared part by part: 2.1 is newer than the 2.0.5 the server asks for, the watch app's 2.4 than 2.3.0. */
    @Test
    public void newerVersionsOfThePayAndWatchAppsPass() {
        // paycontrol_version is static and outlives the test, so it is saved here and put back in
        // the finally block.
        String asked = LNTReData.paycontrol_version;
        try {
            LNTReData.paycontrol_version = "2.0.5";
            PayApp.install(host.getApplication(), "2.1");
            WatchApp.install(host.getApplication(), "2.4");
            assertTrue(new PayControl(host).isPayControlInstalled(host, PayControl.PayPackageName));
            assertTrue(new PayControl(host).isPayControlInstalled(host, PayControl.WatchPackagename));
        } finally {
            LNTReData.paycontrol_version = asked;
        }
    }

    @Test
    public void bandTopUp() throws Exception {
        topUp(200, Jobs.BAND);
    }

    @Test
    public void nfcTopUp() throws Exception {
        topUp(201, "");
    }

    @Test
    public void watchTopUp() throws Exception {
        topUp(202, "");
    }

    @Test
    public void simTopUp() throws Exception {
        topUp(203, "");
    }

    @Test
    public void julinkBandTopUp() throws Exception {
        // The band has to exist before the SDK scans for it.
        julinkBand();
        topUp(RechargeUtil.JULINK, BLE_MAC);
    }

    @Test
    public void bandDroppingTheLoadCommandOffersAComplaint() throws Exception {
        RechargeActivity recharge = order(200, Jobs.BAND);
        Jobs.server.markPaid(LNTReData.createAutoLoadOrder_order);
        // The stub keeps dropping that command until tearDown clears the field.
        QuinticDevice.dropping = "8052"; // CREDIT FOR LOAD, the load step's one command
        PayApp.answer(recharge);
        // The expected text is looked up by resource name, so the check follows whatever the
        // resource holds.
        String complaint = recharge.getString(recharge.getResources().getIdentifier("lntsdk_recharge_fail_complaint", "string",
                recharge.getPackageName()));
        Jobs.await("the complaint offer", () -> complaint.equals(dialogText()));
        // The load never reached the card, so the starting 1234 is unchanged.
        assertEquals(1234, SimCard.get().getBalance());
    }

    @Test
    public void unpaidOrderStopsBeforeTheCard() throws Exception {
        // No markPaid here, so the server still holds the order as unpaid.
        RechargeActivity recharge = order(200, Jobs.BAND);
        PayApp.answer(recharge);
        String unpaid = recharge.getString(recharge.getResources().getIdentifier("lntsdk_order_no_pay", "string", recharge.getPackageName()));
        Jobs.await("the unpaid notice", () -> unpaid.equals(dialogText()));
        assertEquals(1234, SimCard.get().getBalance());
        // The unpaid path told the host nothing: neither onSuccess nor onFail ran.
        assertTrue(results.isEmpty());
    }

    @Test
    public void bleTopUpWithoutAMacFailsBeforeConnecting() throws Exception {
        julinkBand();
        // An empty MAC on the BLE entry point.
        RechargeUtil.bleRecharge(host, RechargeUtil.JULINK, "", "alice", callback);
        ConnectionActivity connection = Jobs.next(host, ConnectionActivity.class).get();
        // The screen finishes itself and reports the empty device number through onFail.
        assertTrue(connection.isFinishing());
        assertEquals("[设备编号不能为空]", results.toString());
    }

    @Test
    public void paidOrderIsReplenishedFromTheConnectionScreen() throws Exception {
        RechargeActivity recharge = order(200, Jobs.BAND);
        Jobs.server.markPaid(LNTReData.createAutoLoadOrder_order);
        // paid, but the pay screen never came back: the user goes back to the connection screen
        recharge.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ConnectionActivity connection = Jobs.next(recharge, ConnectionActivity.class).get();
        TextView card = Jobs.view(connection, "lntsdk_card_id");
        Jobs.await("the card number", () -> card.getText().toString().endsWith(Jobs.CARD.substring(6)));
        // The add-recharge button opens RechargeActivity in its list of paid orders.
        click(Jobs.view(connection, "lntsdk_btn_add_recharge"));
        RechargeActivity replenish = Jobs.next(connection, RechargeActivity.class).get();
        ListView orders = Jobs.view(replenish, "lntsdk_bc_list");
        // The list is filled from the server asynchronously, so the test waits for a first row.
        Jobs.await("the paid order", () -> orders.getChildCount() > 0);
        // The load button inside the first row, found by id in that row's view.
        click(orders.getChildAt(0).findViewById(replenish.getResources().getIdentifier("lntsdk_bc_button", "id", replenish.getPackageName())));
        Jobs.next(replenish, ConfirmActivity.class);
        assertEquals(1234 + 5000, SimCard.get().getBalance());
    }

    @Test
    public void addRechargeLoadsAPaidOrderOverTheBand() throws Exception {
        paidOrder();
        addRecharge(200);
    }

    @Test
    public void addRechargeLoadsAPaidOrderOverTheLinkLoveBand() throws Exception {
        paidOrder();
        // The LinkLove path needs a Bluetooth base set on RechargeUtil and its band's MAC stored
        // under "linklove_mac".
        RechargeUtil.setBluetoothBase(host.getApplicationContext(), new BLEProvider());
        LNTReData.putString("linklove_mac", "C0:11:22:33:02:04");
        addRecharge(204);
    }

    /** An order for the band's card, paid but never loaded. */
    private void paidOrder() throws Exception {
        order(200, Jobs.BAND);
        Jobs.server.markPaid(LNTReData.createAutoLoadOrder_order);
        // Stores the card the paid order belongs to in the static order_ljid, for the add-recharge
        // path that follows.
        LNTReData.order_ljid = Jobs.CARD;
    }

    /** AddRechargeUtil loads the paid order over that link; the user confirms, the host's handler is told. */
    private void addRecharge(int type) throws Exception {
        // Records each message the SDK sends the host as "what N"; the flow ends with what 4.
        Handler done = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                results.add("what " + msg.what);
            }
        };
        AddRechargeUtil.addRecharge(host, host, done, type, "alice");
        Jobs.await("the success notice", () -> "充值成功".equals(dialogText()));
        assertEquals(1234 + 5000, SimCard.get().getBalance());
        click(ShadowDialog.getLatestDialog().findViewById(host.getResources().getIdentifier("lntsdk_connect_dialog_return", "id",
                host.getPackageName())));
        // Pressing the dialog's return button is what makes the SDK post what 4 to the host's
        // handler.
        Jobs.await("the host's handler", () -> results.contains("what 4"));
    }

    @Test
    public void unbindingForgetsTheBandAfterAsking() throws Exception {
        // A null callback, since nothing here reports back to the host.
        RechargeUtil.recharge(host, 200, Jobs.BAND, "alice", null);
        ConnectionActivity connection = Jobs.next(host, ConnectionActivity.class).get();
        TextView card = Jobs.view(connection, "lntsdk_card_id");
        Jobs.await("the card number", () -> card.getText().toString().endsWith(Jobs.CARD.substring(6)));
        click(Jobs.view(connection, "lntsdk_connection_relieve_bundle"));
        assertEquals("您确定要解除跟刷刷手环的绑定吗?", dialogText());
        click(ShadowDialog.getLatestDialog().findViewById(host.getResources().getIdentifier("lntsdk_connect_dialog_positive", "id",
                host.getPackageName())));
        // With null as the default, "" shows the key was kept and set empty, not removed.
        assertEquals("", LNTReData.mShared.getString("mac", null));
        assertEquals(null, LNTReData.device);
    }

    @Test
    public void aClosedConnectionScreenStopsItsAnimationAndIsLetGo() throws Exception {
        RechargeUtil.recharge(host, 200, Jobs.BAND, "alice", null);
        ActivityController<ConnectionActivity> connection = Jobs.next(host, ConnectionActivity.class);
        TextView card = Jobs.view(connection.get(), "lntsdk_card_id");
        Jobs.await("the card number", () -> card.getText().toString().endsWith(Jobs.CARD.substring(6)));
        View check = Jobs.view(connection.get(), "lntsdk_animation_success");
        // Runs the screen's whole teardown, then hides the check view, so any callback the closed
        // screen left behind that shows it again would be caught.
        connection.pause().stop().destroy();
        check.setVisibility(View.GONE);
        // Five seconds of main-looper time lets any delayed animation step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, check.getVisibility());
        // A leak check: every static, non-primitive field of these three classes is read, and none
        // may still hold the destroyed screen.
        for (Class<?> type : new Class<?>[] { ConnectionActivity.class, RechargeUtil.class, PayControl.class }) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    assertNotSame(field.getName() + " keeps the closed screen", connection.get(), field.get(null));
                }
            }
        }
    }

    /** Presses a view, which the user must be able to see. */
    private static void click(View view) {
        // isShown is false if the view or any ancestor is hidden or detached, so the test only
        // presses what the user could press.
        assertTrue("pressed a view the user cannot see", view.isShown());
        view.performClick();
    }

    /** The text of the dialog in front, if one is showing. */
    private static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog exists or the latest one is dismissed, so a wait on the text
        // keeps polling instead of reading a closed dialog.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("lntsdk_connect_dialog_text", "id", dialog.getContext().getPackageName()));
        return text == null ? null : text.getText().toString();
    }
}
