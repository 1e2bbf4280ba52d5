/*
 * Talks to a local stub RechargeServer through LNTReHttpClient, one request at a time. Each
 * request string is built by LntCzPacketAnalyze and placed in LNTReData.post_input. post_connect
 * sends it and the reply reaches the handler as a Message. Card commands returned by the server
 * run on the stub SimCard, and their replies go into the next request.
 */
package com.evvonix.rechargelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvonix.rechargelibrary.entity.CreateOrder;
import com.evvonix.rechargelibrary.entity.Recharge;
import com.evvonix.rechargelibrary.entity.RechargeInit;
import com.evvonix.rechargelibrary.http.LNTReHttpClient;
import com.evvonix.rechargelibrary.impl.AppRegisterCallbackInterface;
import com.evvonix.rechargelibrary.impl.RegisterAppUtil;
import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RechargeServer;
import stubs.SimCard;

@RunWith(RobolectricTestRunner.class)
public class RechargeServerTalkTest {
    private static final String USER = "{\"userid\":\"alice\"}";
    private RechargeServer server;
    /**
     * Copies, because the Looper recycles each message once handleMessage returns.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the port to the stub; the address actually used is read back from getUrl.
        server = new RechargeServer(0);
        server.start();
        // The SDK reads its server address from this property, so every post goes to the stub.
        System.setProperty("lntsdk.server.url", server.getUrl());
        // A card with balance 1000; the 500 load below makes it 1500.
        SimCard.reset("5100000012345678", 1000);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("lntsdk.server.url");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        Jobs.await("the reply", done);
    }

    private Message post(String request, String choice) throws InterruptedException {
        // post_connect takes no request itself; it sends whatever the static post_input[0] holds.
        LNTReData.post_input[0] = request;
        // Cleared so that the first reply after this call belongs to this request.
        replies.clear();
        new LNTReHttpClient().post_connect(RuntimeEnvironment.getApplication(), handler, choice);
        await(() -> !replies.isEmpty());
        return replies.get(0);
    }

    /** Sends the toreader commands to the card and returns its replies as reqinfo. */
    private static String onCard(String[] toreader) {
        // Turns the server's toreader strings into APDUs and sends each to the card in order. Each
        // reply is kept as formatted text in tc_log, sized to the command count, and get_reqinfo
        // builds the request's reqinfo from tc_log.
        byte[][] apdus = LntCzPacketAnalyze.tore2byte(toreader);
        LNTReData.tc_log = new String[apdus.length];
        for (int i = 0; i < apdus.length; i++) {
            LNTReData.tc_log[i] = LNTReData.formatBytes(SimCard.get().transmit(apdus[i]));
        }
        return LNTReData.get_reqinfo();
    }

    @Test
    public void aTopUpLoadsThePaidOrderOntoTheCard() throws Exception {
        // The login reply's obj holds the card commands whose answers go into the order request.
        Message login = post(LntCzPacketAnalyze.APPLogin(new String[] { "2", USER, "4" }), Const.RECHARGE_REQUEST);
        // The login leaves its pki and serial in LNTReData, and the order request reuses them.
        Message created = post(LntCzPacketAnalyze.CreateAutoLoadOrder(new String[] { "2", USER, LNTReData.app_login_pki, "500", "00", "1",
                LNTReData.app_login_serial, "0", onCard((String[]) login.obj) }), Const.ORDERS_REQUEST);
        assertEquals(Const.ORDERS_REQUEST_RETURN_CODE, created.what);
        String order = ((CreateOrder) created.obj).getCreateOrder_order();
        String query = LntCzPacketAnalyze.OrderInforQuery(new String[] { "2", USER, "[\"" + order + "\"]" });
        // The same query is sent before and after markPaid, so the change in what comes from the
        // server's paid state alone.
        assertEquals(Const.ORDER_PAY_FAIL, post(query, Const.ORDER_QUERY).what);
        server.markPaid(order);
        assertEquals(Const.ORDER_PAY_SUCCESS, post(query, Const.ORDER_QUERY).what);

        // A second login, with a different last field, opens the load.
        Message login3 = post(LntCzPacketAnalyze.APPLogin(new String[] { "2", USER, "3" }), Const.RECHARGE_INIT_BUSINESS);
        // Read once and reused for init, load and submit.
        String pki = LNTReData.app_login_pki;
        String serial = LNTReData.app_login_serial;
        RechargeInit init = (RechargeInit) post(LntCzPacketAnalyze.CPULoadInit(new String[] { "2", USER, pki, order, "500", "01", "20", serial, "0",
                onCard((String[]) login3.obj) }), Const.RECHARGE_INIT).obj;
        // Each step's card commands come from the previous reply, parsed by jx_toreader, and the
        // card's answers go into the next request.
        Recharge load = (Recharge) post(LntCzPacketAnalyze.CPULoad(new String[] { "2", USER, pki, serial, "0",
                onCard(LntCzPacketAnalyze.jx_toreader(init.getCpu_loadInit_toreader())) }), Const.RECHARGE_BUSINESS).obj;
        Message submit = post(LntCzPacketAnalyze.CPULoadSubmit(new String[] { "2", USER, pki, serial, "0",
                onCard(LntCzPacketAnalyze.jx_toreader(load.getCpu_load_toreader())) }), Const.RECHARGE_SUBMIT);
        assertEquals(Const.RECHARGE_SUBMIT_CODE, submit.what);
        // 1000 plus 500 gives 1500, shown as "15.00".
        assertEquals("15.00", LNTReData.sh_balance);
        assertEquals(1500, SimCard.get().getBalance());
    }

    @Test
    public void theRefusedAppStaysUncertified() throws Exception {
        // Set true first, so the assertFalse below shows that the refusal cleared it.
        LNTReData.app_register = true;
        // A one-element array, so the anonymous callback can write a result that the test reads.
        String[] failed = new String[1];
        RegisterAppUtil.registerApp(RuntimeEnvironment.getApplication(), "com.example.host", "", "", new AppRegisterCallbackInterface() {
            @Override
            public void onSuccess() {
                // A success writes this marker, which would fail the assertEquals below.
                failed[0] = "certified";
            }

            @Override
            public void onFail(String reason) {
                failed[0] = reason;
            }
        });
        await(() -> failed[0] != null);
        assertEquals("app未认证或认证失败", failed[0]);
        assertFalse(LNTReData.app_register);
    }
}
