/*
 * Checks that the NFC, watch-app and SIM links read card number, balance and records from the
 * simulated card in stubs. card() resets that card with two records before each test. Each test
 * calls the link utilities and then blocks in await until the handler has a message of the
 * expected kind. Results arrive either as message payloads or in LNTReData's static fields.
 * Replies are posted to the main looper, so await has to idle that looper; otherwise nothing
 * reaches the handler.
 */
package com.evvonix.rechargelibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvonix.nfclibrary.NfcLogicalNo;
import com.evvonix.rechargelibrary.NfcQueryActivity;
import com.evvonix.rechargelibrary.impl.BalanceCallbackInterface;
import com.evvonix.rechargelibrary.impl.RecordCallbackInterface;
import com.garbebex.sharkey.business.Business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.SimCard;
import stubs.SimTag;
import stubs.WatchApp;

/** The NFC (201), watch (202) and SIM (203) links read the simulated card through the SDK's own code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimTag.IsoDepShadow.class)
public class CardLinksTest {

    /**
     * The Robolectric application; the same instance is used for preferences, bind shadows and the
     * started-activity checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copies of the handler's messages in arrival order; await removes the one it returns, so
     * awaiting the same kind twice needs two separate messages.
     */
    private final List<Message> got = new ArrayList<>();
    /**
     * Bound to the main looper, so messages are delivered only when await idles that looper, never
     * on a worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) keeps a copy, because the looper recycles msg after
            // handleMessage returns and its what and obj would then be cleared.
            got.add(Message.obtain(msg));
        }
    };

    @Before
    public void card() {
        // A balance of 1234 is what the links later report as "12.34".
        SimCard card = SimCard.reset("5100000012345678", 1234);
        // Records of 200 and 5000; the tests later see them as "2.00" and "50.00", with the one
        // added last listed first.
        card.addRecord(6, 200, "20240102030405");
        card.addRecord(2, 5000, "20240201101112");
        // Points LNTReData.mShared at the app's "recharge_mac" preferences before any link code
        // runs.
        LNTReData.mShared = app.getSharedPreferences("recharge_mac", Activity.MODE_PRIVATE);
    }

    /** Runs the main looper until the handler has got a message of that kind. */
    private Message await(int what) throws InterruptedException {
        // Polls for at most 20 seconds, sleeping 5 ms between rounds so that worker threads get
        // time to post their replies.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Runs every task already queued on the main looper, which is how posted messages
            // reach handleMessage and land in got.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : got) {
                if (m.what == what) {
                    // Returning right after the removal keeps the for-each loop from going on over
                    // a list it has just changed.
                    got.remove(m);
                    return m;
                }
            }
        }
        // The message names the kinds that did arrive, which helps tell a wrong reply from no
        // reply.
        throw new AssertionError("no message " + what + ", got " + got);
    }

    @Test
    public void watchReadsCardNumberBalanceAndRecords() throws Exception {
        WatchUtil.startWatchApp(app); // no watch app on the phone yet: nothing opens
        assertNull(shadowOf(app).getNextStartedActivity());
        // From here on a bind to the watch app can succeed; the test expects 301 after the
        // connect.
        WatchApp.install(app, "2.3.0");
        WatchUtil.connectWatch(app, handler);
        await(301);

        // a bind the watch app refuses fails the connection, and the retry offered then connects
        WatchUtil.releaseWatch();
        // Makes the next bindService throw, so connectWatch goes down its failure path; the test
        // expects 302 for it.
        shadowOf(app).setThrowInBindService(new SecurityException("bind refused"));
        WatchUtil.connectWatch(app, handler);
        await(302);
        // Null removes the thrown exception, so the retry binds normally.
        shadowOf(app).setThrowInBindService(null);
        WatchUtil.connectWatch(app, handler);
        await(301);

        // The payload is the formatted balance, 1234 as "12.34", and the card number is left in
        // LNTReData.wq_ljid.
        WatchUtil.getWatchBalance(handler, false);
        assertEquals("12.34", await(306).obj);
        assertEquals("5100000012345678", LNTReData.wq_ljid);

        // Record amounts fill LNTReData.sh_cost from index 1; index 3 stays "" because the card
        // holds two records.
        WatchUtil.getWatchRecord(handler);
        await(308);
        assertEquals("50.00", LNTReData.sh_cost[1]);
        assertEquals("2.00", LNTReData.sh_cost[2]);
        assertEquals("", LNTReData.sh_cost[3]);

        assertEquals(4, Business.getElectricQuantity());
        assertEquals("SimWatch", LNTReData.business.getDeviceInformation().get("DeviceName"));

        SimCard.reset("51000000", 0); // a card number the card cannot give in full
        // The same balance, record and device-id calls that worked above now end with 307, 309 and
        // 302 for the short card number.
        WatchUtil.getWatchBalance(handler, false);
        await(307);
        WatchUtil.getWatchRecord(handler);
        await(309);
        WatchUtil.getDeviceId(app, handler);
        await(302);

        // the watch app's service goes away: its channel reads as closed
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The last bound connection belongs to the latest connectWatch; calling
        // onServiceDisconnected on it plays the service going away.
        bound.get(bound.size() - 1).onServiceDisconnected(null);
        assertFalse(LNTReData.business.isChannelOpen());
        WatchUtil.releaseWatch();
    }

    @Test
    public void simReadsCardNumberBalanceAndRecords() throws Exception {
        // The test expects 109 once the SIM channel is up.
        OMAUtil.connect(app, handler);
        await(109);

        // With true the payload is the balance followed by "&" and a hex string; the card number
        // goes to LNTReData.oma_ljid.
        OMAUtil.getBalance(handler, true);
        assertEquals("12.34&00000001000a141e9000", await(306).obj);
        assertEquals("5100000012345678", LNTReData.oma_ljid);

        OMAUtil.getRecord(handler);
        await(308);
        assertEquals("50.00", LNTReData.sh_cost[1]);
        assertEquals("2.00", LNTReData.sh_cost[2]);

        SimCard.reset("51000000", 0);
        OMAUtil.getBalance(handler, false);
        await(307);
        // Closes the SIM connection opened at the start of this test.
        OMAUtil.closeConnect();
    }

    /** Opens NfcQueryActivity for that query and taps the simulated card on the phone. */
    private void tap(String queryType) {
        // setup() takes the activity through create, start and resume; newIntent then delivers
        // ACTION_TECH_DISCOVERED with a fresh simulated tag, as a real tap would.
        Robolectric.buildActivity(NfcQueryActivity.class,
                new Intent(app, NfcQueryActivity.class).putExtra("queryType", queryType).putExtra("flag", true))
                .setup().newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, SimTag.create()));
    }

    @Test
    public void nfcReadsCardNumberBalanceAndRecords() throws Exception {
        // Without the NFC feature and an enabled adapter, NfcAdapter.getDefaultAdapter gives
        // nothing usable, and the query screen cannot read a tap.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The callbacks are static fields that NfcQueryActivity reads, so they must be set before
        // tap; they re-post results with the watch and SIM message kinds so that await works the
        // same way.
        NfcQueryActivity.balanceCallback = new BalanceCallbackInterface() {
            public void onSuccess(String status, String balance, String cardNo, String limit) {
                handler.obtainMessage(306, balance + "/" + cardNo + "/" + limit).sendToTarget();
            }

            // A failed balance posts nothing here, so a failure shows up as await(306) timing out.
            public void onFail(String reason) {
            }
        };
        NfcQueryActivity.recordCallback = new RecordCallbackInterface() {
            public void onSuccess(String status, List<Map<String, Object>> list) {
                handler.obtainMessage(308, list).sendToTarget();
            }

            public void onFail(String reason) {
                handler.obtainMessage(309, reason).sendToTarget();
            }
        };

        tap("balance");
        assertEquals("12.34/5100000012345678/0100&10&20&30", await(306).obj);

        // the card number as the connection, recharge and complaint screens take it from a tap
        new NfcLogicalNo(app, handler).onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, SimTag.create()));
        assertEquals("5100000012345678", JsonUtil.parserString((String) await(0).obj));

        // a recharge step that resets the reader while it is still connected keeps its link to the card
        LntNfc nfc = new LntNfc(null, null, new Intent().putExtra(NfcAdapter.EXTRA_TAG, SimTag.create()));
        // The second reset comes while the reader is already connected; the transceive below still
        // gets the success status word 9000 back.
        nfc.NfcReset();
        nfc.NfcReset();
        assertEquals("9000", LNTReData.formatBytes(nfc.LntNfctransceive(SimCard.hex("00A4000002DDF1"))));

        tap("record");
        // Each row is a map; sh_cost carries the amount with " 元" appended, and sh_date has two
        // spaces between day and time.
        List<?> records = (List<?>) await(308).obj;
        assertEquals(2, records.size());
        assertEquals("50.00 元", ((Map<?, ?>) records.get(0)).get("sh_cost"));
        assertEquals("02-01  10:11", ((Map<?, ?>) records.get(0)).get("sh_date"));

        // A new card number with a single record gives a one-row list, so rows read from the
        // earlier card are not carried over.
        SimCard.reset("5100000012345679", 0).addRecord(6, 100, "20240301000000");
        tap("record");
        assertEquals(1, ((List<?>) await(308).obj).size());

        SimCard.reset("5100000012345679", 0);
        // A card with no records makes the record read fail, and onFail passes the reason through
        // as 309.
        tap("record");
        assertEquals("读取交易记录失败，请重试", await(309).obj);
    }
}
