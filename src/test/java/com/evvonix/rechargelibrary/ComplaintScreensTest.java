/*
 * Tests the complaint screens end to end. It lists a month's paid orders, replenishes one by an
 * NFC tap, submits a complaint and finds it in the history, and checks a refused captcha, a phone
 * without NFC and paging by five. setUp starts a RechargeServer and points the SDK at it through
 * the lntsdk.server.url property. It also sets the SimCard to CARD with 1000 and resets static
 * LNTReData. Orders are made directly through LNTReHttpClient.post_connect, with a Handler that
 * copies each reply into reply[0]. Screens opened from host are caught with started and driven
 * through views found by name, and waits go through Jobs.await because HTTP runs on real threads.
 */
package com.evvonix.rechargelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvonix.rechargelibrary.entity.CreateOrder;
import com.evvonix.rechargelibrary.http.LNTReHttpClient;
import com.evvonix.rechargelibrary.impl.ComplaintQueryUtil;
import com.evvonix.rechargelibrary.impl.ComplaintUtil;
import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;
import com.evvonix.rechargelibrary.view.CustomCodeView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RechargeServer;
import stubs.SimCard;
import stubs.SimTag;

/**
 * Installs SimTag's IsoDep shadow for every test in the class, so the tags that tapCard delivers
 * talk to the SimCard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimTag.IsoDepShadow.class)
public class ComplaintScreensTest {
    private static final String CARD = "5100000012345678";
    private static final String USERINFO = "{\"userid\":\"alice\"}";
    private RechargeServer server;
    private Activity host; // the app that opens the screens
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array, so the anonymous Handler can store into it and the await lambdas can
     * read it.
     */
    private final Message[] reply = new Message[1];
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) copies the message, because the looper recycles the original
            // once handleMessage returns.
            reply[0] = Message.obtain(msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = Robolectric.setupActivity(Activity.class);
        server = new RechargeServer(0);
        server.start();
        // Must be set before a screen or client sends a request; tearDown clears it so it does not
        // leak into later tests.
        System.setProperty("lntsdk.server.url", server.getUrl());
        // A starting balance of 1000; after the 500 replenish in the first test the balance is
        // expected to be 1500.
        SimCard.reset(CARD, 1000);
        LNTReData.app_register = true; // as in a fresh process
        // NFC state left by an earlier test is dropped, because Robolectric keeps statics between
        // tests.
        LNTReData.nfc = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Called only by the tests that need NFC; withoutNfcTheOtherCardChoiceSaysSo depends on NFC
     * being left off.
     */
    private void nfcOn() {
        // The feature is declared before the default adapter is asked for, since
        // NfcAdapter.getDefaultAdapter returns null on a device without it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("lntsdk.server.url");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        Jobs.await("the screen", done);
    }

    private Message post(String request, String choice) throws InterruptedException {
        // post_connect takes its request from LNTReData.post_input[0], so the request is staged
        // there first.
        LNTReData.post_input[0] = request;
        // Cleared so that the await below can only end on this call's reply.
        reply[0] = null;
        new LNTReHttpClient().post_connect(app, handler, choice);
        await(() -> reply[0] != null);
        return reply[0];
    }

    /** An order that the card's holder makes through the server, as the top-up screen does. */
    private String order(int cents) throws InterruptedException {
        // The APPLogin reply's obj holds the commands meant for the card reader.
        String[] toreader = (String[]) post(LntCzPacketAnalyze.APPLogin(new String[] { "2", USERINFO, "4" }), Const.RECHARGE_REQUEST).obj;
        byte[][] apdus = LntCzPacketAnalyze.tore2byte(toreader);
        LNTReData.tc_log = new String[apdus.length];
        // Each APDU is sent to the simulated card in order, and its reply is stored as formatted
        // bytes in tc_log at the same index.
        for (int i = 0; i < apdus.length; i++) {
            LNTReData.tc_log[i] = LNTReData.formatBytes(SimCard.get().transmit(apdus[i]));
        }
        // Uses the pki and serial that LNTReData holds after the APPLogin exchange, so this post
        // must follow it. cents is sent as a string, and 500 later shows as "5.00 元".
        return ((CreateOrder) post(LntCzPacketAnalyze.CreateAutoLoadOrder(new String[] { "2", USERINFO, LNTReData.app_login_pki,
                String.valueOf(cents), "00", "1", LNTReData.app_login_serial, "0", LNTReData.get_reqinfo() }), Const.ORDERS_REQUEST).obj)
                .getCreateOrder_order();
    }

    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        // Screens started from host are read off the application's queue; the assert below fails
        // if none was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The screens find their views by name (CPResourceUtil), so the test does too. */
    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the id in the application's package at run time, as the screens do.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static String str(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /**
     * Acts on the most recently shown dialog, which is the one the last click opened.
     */
    private static void clickInDialog(int id) {
        click(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Presses a view, which the user must be able to see. */
    private static void click(View v) {
        assertTrue("pressed a view the user cannot see", v.isShown());
        // performClick returns true only when a click listener handled the press.
        assertTrue(v.performClick());
    }

    /** The text of the message dialog (DialogCollections) on screen, or "". */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog, it is hidden, or it has no message text view.
        TextView text = d == null || !d.isShowing() ? null : d.findViewById(id("lntsdk_connect_dialog_text"));
        return text == null ? "" : text.getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The row at that position, scrolled to on screen as a user would. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the list, and the short idle lets the layout place the row before
        // it is read.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Child views exist only for visible rows, so the position is shifted by the first visible
        // one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Picks "支付成功", types the captcha the screen shows plus a suffix, and searches. */
    private static void search(Activity a, String suffix) {
        // Opens the order-type chooser and picks the paid choice inside the dialog it shows.
        click(a, id("lntsdk_complaint_order_type"));
        clickInDialog(id("lntsdk_layout_pay_success"));
        CustomCodeView code = a.findViewById(id("lntsdk_complaint_code"));
        ((TextView) a.findViewById(id("lntsdk_complaint_et_code"))).setText(code.getCodeText() + suffix);
        // With an empty suffix the code matches the captcha, and the search request goes out.
        click(a, id("lntsdk_btn_complaint_serch"));
    }

    private static void tapCard(ActivityController<?> c) {
        // newIntent delivers a tech-discovered intent with a SimTag to the running activity, as a
        // card held to the phone does.
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, SimTag.create()));
    }

    @Test
    public void thePaidOrdersOfTheMonthAreListedAndOneIsReplenishedByAnNfcTap() throws Exception {
        nfcOn();
        String paid = order(500);
        String other = order(300);
        // An order that is never marked paid, so the search is expected to leave it out.
        order(200); // unpaid: not listed
        server.markPaid(paid);
        server.markPaid(other);
        ComplaintUtil.Complaint(host, "alice");
        ActivityController<ComplaintOrderActivity> c = started(ComplaintOrderActivity.class);
        ComplaintOrderActivity a = c.get();
        search(a, "");
        ListView list = a.findViewById(id("lntsdk_complaint_list"));
        // The list gets its adapter only when the search reply arrives.
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // The two paid orders can come back in either order, so the test picks the row that shows
        // the paid order.
        View row = text(row(list, 0), id("lntsdk_complaint_orderseq")).equals(paid) ? row(list, 0) : row(list, 1);
        assertEquals(paid, text(row, id("lntsdk_complaint_orderseq")));
        assertEquals("已支付", text(row, id("lntsdk_complaint_operate")));
        assertEquals("5.00 元", text(row, id("lntsdk_complaint_amount")));

        // The replenish button opens a dialog of choices; the idle lets it show before the NFC
        // choice is pressed.
        click(row.findViewById(id("lntsdk_complaint_bc_button")));
        shadowOf(Looper.getMainLooper()).idle();
        clickInDialog(id("lntsdk_layout_recharge_success")); // NFC充值
        tapCard(c);
        // The tap starts the card exchange, and success shows in the message dialog.
        await(() -> "充值成功".equals(dialogText()));
        clickInDialog(id("lntsdk_connect_dialog_return"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the dialog is closed the replenished order leaves the list and only the other paid
        // order remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(other, text(row(list, 0), id("lntsdk_complaint_orderseq")));
        // 1000 at reset plus the 500 replenished gives 1500.
        assertEquals(1500, SimCard.get().getBalance());

        // last January has no orders
        click(a, id("lntsdk_complaint_select_time"));
        // Opens the previous-year month grid; position 0 is the month the existing comment calls
        // last January.
        clickInDialog(id("lntsdk_premonth_button"));
        GridView months = ShadowDialog.getLatestDialog().findViewById(id("lntsdk_gv_select_month"));
        months.performItemClick(null, 0, 0);
        search(a, "");
        // That month has no orders, so the list empties and the no-record toast is shown.
        await(() -> list.getAdapter().getCount() == 0);
        assertEquals(str("lntsdk_now_no_record"), toast());
    }

    @Test
    public void aWrongCaptchaIsRefused() throws Exception {
        server.markPaid(order(500));
        // With app_register false, ComplaintUtil starts no screen at all.
        LNTReData.app_register = false;
        ComplaintUtil.Complaint(host, "alice");
        assertNull(shadowOf(app).getNextStartedActivity());
        LNTReData.app_register = true;
        ComplaintUtil.Complaint(host, "alice");
        ComplaintOrderActivity a = started(ComplaintOrderActivity.class).get();
        // The suffix "9" makes the typed code differ from the captcha, so the search is refused.
        search(a, "9");
        assertEquals(str("lntsdk_code_fail"), toast());
        // The refused code is also cleared from the field.
        assertEquals("", ((TextView) a.findViewById(id("lntsdk_complaint_et_code"))).getText().toString());
        // After the wait and an idle the list still has no adapter, so no search reply arrived.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ListView) a.findViewById(id("lntsdk_complaint_list"))).getAdapter());
    }

    @Test
    public void aComplaintSubmittedOnAnOrderShowsInTheHistory() throws Exception {
        nfcOn();
        server.markPaid(order(500));
        ComplaintUtil.Complaint(host, "alice");
        ComplaintOrderActivity orders = started(ComplaintOrderActivity.class).get();
        search(orders, "");
        ListView list = orders.findViewById(id("lntsdk_complaint_list"));
        await(() -> list.getAdapter() != null);
        // The complaint button on the row opens ComplaintSubmit for that order.
        click(row(list, 0).findViewById(id("lntsdk_complaint_ts_button")));

        ActivityController<ComplaintSubmit> c = started(ComplaintSubmit.class);
        ComplaintSubmit s = c.get();
        ((Spinner) s.findViewById(id("lntsdk_complaint_type_spinner"))).setSelection(1); // 其他
        ((Spinner) s.findViewById(id("lntsdk_complaint_dispose_type_spinner"))).setSelection(1); // 他卡补充
        // Lets the spinners' selection listeners run; choosing the other-card option makes the
        // screen wait for a card tap.
        shadowOf(Looper.getMainLooper()).idle();
        tapCard(c);
        TextView other = s.findViewById(id("lntsdk_complaint_add_recharge_card_num"));
        // The card number read from the tapped card fills the other-card field.
        await(() -> other.getText().length() > 0);
        assertEquals(CARD, other.getText().toString());
        ((TextView) s.findViewById(id("lntsdk_complaint_contact"))).setText("Li Lei");
        ((TextView) s.findViewById(id("lntsdk_complaint_contact_tel"))).setText("1391234567");
        ((TextView) s.findViewById(id("lntsdk_complaint_describe"))).setText("充值未到账");
        click(s, id("lntsdk_complaint_btn_submit"));
        // A 10-digit phone number is refused with a toast before anything is sent.
        assertEquals("请填写正确的手机号码", toast());
        ((TextView) s.findViewById(id("lntsdk_complaint_contact_tel"))).setText("13912345678");
        click(s, id("lntsdk_complaint_btn_submit"));
        // With an 11-digit number the submit goes through and the message dialog shows the success
        // text.
        await(() -> str("lntsdk_complaint_submit_success").equals(dialogText()));

        ComplaintQueryUtil.ComplaintQuery(host, "alice");
        ComplaintSelectActivity h = started(ComplaintSelectActivity.class).get();
        ListView history = h.findViewById(id("lntsdk_complaint_select_list_view"));
        await(() -> history.getAdapter() != null);
        assertEquals(1, history.getAdapter().getCount());
        View row = row(history, 0);
        assertEquals(CARD, text(row, id("lntsdk_complaint_select_card_num")));
        assertEquals("充值未到账", text(row, id("lntsdk_compalint_select_describe")));
        assertEquals("13912345678", text(row, id("lntsdk_complaint_select_contect_tel")));
        // The replenish column is expected to show the card number from index 6 on.
        assertEquals(CARD.substring(6), text(row, id("lntsdk_complaint_select_addrecharge_num")));
    }

    /** A captcha laid out without codeTextSize still shows its digits. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCaptchaHasATextSizeOfItsOwn() {
        CustomCodeView code = new CustomCodeView(host);
        // Both dimensions are AT_MOST 500, so a positive measured size can come only from the
        // view's own text size; NATIVE graphics mode measures the text for real.
        code.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertTrue(code.getMeasuredWidth() > 0 && code.getMeasuredHeight() > 0);
    }

    @Test
    public void withoutNfcTheOtherCardChoiceSaysSo() { // a phone without NFC
        // Built directly with the extras the submit screen reads, and NFC is never turned on here.
        ComplaintSubmit s = Robolectric.buildActivity(ComplaintSubmit.class, new Intent(app, ComplaintSubmit.class)
                .putExtra("amount", "500").putExtra("card", CARD).putExtra("username", "alice")).setup().get();
        ((Spinner) s.findViewById(id("lntsdk_complaint_dispose_type_spinner"))).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the other-card option on a device without NFC shows the no-NFC toast.
        assertEquals(str("lntsdk_no_nfc"), toast());
    }

    @Test
    public void theHistoryPagesByFive() throws Exception {
        ComplaintQueryUtil.ComplaintQuery(host, "alice");
        ActivityController<ComplaintSelectActivity> c = started(ComplaintSelectActivity.class);
        ComplaintSelectActivity h = c.get();
        // The screen first finds no history and says so.
        await(() -> "暂无记录".equals(toast()));
        // Seven complaints are posted directly, behind the screen's back.
        for (int i = 1; i <= 7; i++) {
            post(LntCzPacketAnalyze.Complaint_Submit(new Object[] { "2", USERINFO, "01", "complaint " + i, CARD,
                    "2024-01-05", 5.0, "01", CARD, "Li Lei", "13912345678" }), "complaint_submit");
        }
        // back on the screen, it asks again for its first page
        c.pause().stop().restart().start().resume();
        ListView history = h.findViewById(id("lntsdk_complaint_select_list_view"));
        TextView page = h.findViewById(id("lntsdk_page_text"));
        await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 5);
        // Newest first: complaint 7 heads page 1, and page 1 holds five of the seven.
        assertEquals("complaint 7", text(row(history, 0), id("lntsdk_compalint_select_describe")));

        click(h, id("lntsdk_nextpage_button"));
        await(() -> "2".equals(page.getText().toString()));
        // 7 = 5 + 2, so page 2 holds two rows, and complaint 1 comes last.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("complaint 1", text(row(history, 1), id("lntsdk_compalint_select_describe")));

        click(h, id("lntsdk_nextpage_button"));
        // A third page has no rows, and the screen toasts that it is on the last page.
        await(() -> "已经是最后一页".equals(toast()));
        Dialog wait = ShadowDialog.getLatestDialog();
        await(() -> !wait.isShowing());
        // From here on a click sends no request, so the wait dialog stays down.
        click(h, id("lntsdk_nextpage_button")); // past the last page nothing more is asked
        assertFalse(wait.isShowing());

        click(h, id("lntsdk_prepage_button"));
        await(() -> "1".equals(page.getText().toString()));
        // Going back to page 1 shows five rows again.
        assertEquals(5, history.getAdapter().getCount());
    }
}
