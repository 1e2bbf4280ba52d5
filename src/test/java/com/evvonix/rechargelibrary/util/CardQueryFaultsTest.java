/*
 * Covers balance and record queries over the band (200) and a tapped card (201) that fail partway.
 * QuinticDevice.dropping names a command prefix the simulated band drops, and band() clears it
 * after every test. The first test fails a balance and then a records query, and asks the same
 * objects again each time. The second swaps in CardReadOnce, so the card's number is refused on a
 * second read.
 */
package com.evvonix.rechargelibrary.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.nfc.tech.IsoDep;

import com.evvonix.rechargelibrary.Jobs;
import com.evvonix.rechargelibrary.NfcQueryActivity;
import com.evvonix.rechargelibrary.impl.Balance;
import com.evvonix.rechargelibrary.impl.BalanceUtil;
import com.evvonix.rechargelibrary.impl.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.paycloud.quinticble.QuinticDevice;
import stubs.SimTag;

/** Balance and records when the band (200) or the tapped card (201) fails partway. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimTag.IsoDepShadow.class)
public class CardQueryFaultsTest {

    private static final String BALANCE = "12.34 5100000012345678 0100&10&20&30";
    private static final String RECORDS = "02-01  10:11 充值 50.00 元;01-02  03:04 消费 2.00 元;";

    private final List<String> results = new ArrayList<>();
    private Activity host;

    @Before
    public void card() throws Exception {
        Jobs.freshProcess();
        host = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void band() {
        // The field is static, so a leftover value would make the band drop that command in later
        // tests too.
        QuinticDevice.dropping = null;
    }

    /** The band drops a command mid-query; the same query object, asked again, reads the whole card. */
    @Test
    public void queryAgainAfterADroppedCommand() throws Exception {
        // commit() writes at once, so Balance and Record find the band's MAC in "recharge_mac"
        // before the query begins.
        host.getSharedPreferences("recharge_mac", Context.MODE_PRIVATE).edit().putString("mac", Jobs.BAND).commit();
        Balance balance = new Balance();
        QuinticDevice.dropping = "805c"; // GET BALANCE, the fifth command
        balance.queryBalance(host, host, 200, true, false, CardQueriesTest.balances(results));
        // Waiting for an exact size keeps each step's result apart from the next.
        Jobs.await("the failed balance", () -> results.size() == 1);
        QuinticDevice.dropping = null;
        // The same Balance object is used again, showing a failed query leaves it able to read the
        // whole card.
        balance.queryBalance(host, host, 200, true, false, CardQueriesTest.balances(results));
        Jobs.await("the balance", () -> results.size() == 2);
        Record record = new Record();
        QuinticDevice.dropping = "00b201"; // the first record, the fifth command
        record.queryRecord(host, host, 200, false, CardQueriesTest.records(results));
        Jobs.await("the failed records", () -> results.size() == 3);
        QuinticDevice.dropping = null;
        record.queryRecord(host, host, 200, false, CardQueriesTest.records(results));
        Jobs.await("the records", () -> results.size() == 4);
        // In order: the failed balance's reason, the balance, the failed records' reason, and the
        // records.
        assertEquals(Arrays.asList("查询失败", BALANCE, "消息发送失败", RECORDS), results);
    }

    /** A tapped card that gives its number once, then answers the next read of it with 6A82. */
    @Implements(IsoDep.class)
    public static class CardReadOnce extends SimTag.IsoDepShadow {
        /**
         * Static and counted across the shadow, so each test sets it to 0 first.
         */
        static int reads;

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            // data[1] is the APDU's INS byte, and 0xB0 is ISO 7816 READ BINARY; thanks to && only
            // those reads are counted, so the first passes to the card and every later one gets
            // 6A82.
            return data[1] == (byte) 0xB0 && ++reads > 1 ? new byte[] { 0x6A, (byte) 0x82 } : super.transceive(data);
        }
    }

    @Test
    @Config(shadows = CardReadOnce.class)
    public void nfcBalanceWhenTheCardRefusesToReadItsNumberAgain() throws Exception {
        CardReadOnce.reads = 0;
        BalanceUtil.queryBalance(host, host, 201, "", "广州市", false, CardQueriesTest.balances(results));
        Jobs.tap(Jobs.next(host, NfcQueryActivity.class));
        Jobs.await("the callback", () -> !results.isEmpty());
        // The balance and limit still arrive, with "-" in place of the card number.
        assertEquals("12.34 - 0100&10&20&30", results.get(0));
    }
}
