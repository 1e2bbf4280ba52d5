package com.evvonix.rechargelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import com.evvonix.rechargelibrary.util.LNTReData;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.cylalix.julinklib.ServiceManager;
import stubs.RechargeServer;
import stubs.SimCard;
import stubs.SimTag;

/** Wiring shared by the end-to-end job tests: a fresh process, the card, the stand-in server, the main looper. */
public final class Jobs {

    public static final String CARD = "5100000012345678";
    public static final String BAND = "C0:11:22:33:02:00";
    public static RechargeServer server;

    private Jobs() {
    }

    /**
     * The state a fresh process starts in (Robolectric keeps statics from test to test), no band link up, a card of
     * 12.34 with two records, Bluetooth and NFC on, the stand-in server up.
     */
    public static Application freshProcess() throws Exception {
        LNTReData.app_register = true;
        LNTReData.device = null;
        LNTReData.connectFactoryImpl = null;
        ServiceManager.disconnect(); // the Julink link (one per process) an earlier test left up
        await("the Julink band to drop", () -> ServiceManager.getBleState() != 22);
        LNTReData.business = null;
        LNTReData.nfc = null;
        LNTReData.isFirst = true;
        LNTReData.userid = null;
        LNTReData.createAutoLoadOrder_order = null;
        LNTReData.sh_cost = new String[13];
        LNTReData.sh_type = new String[13];
        LNTReData.sh_date = new String[13];
        SimCard card = SimCard.reset(CARD, 1234);
        card.addRecord(6, 200, "20240102030405");
        card.addRecord(2, 5000, "20240201101112");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (server != null) {
            server.stop();
        }
        server = new RechargeServer(0);
        server.start();
        System.setProperty("lntsdk.server.url", server.getUrl());
        return app;
    }

    /** Runs the main looper, while the SDK's threads and HTTP calls go on, until done holds. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until from starts an activity of that class, and brings it up as Android would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(type.getSimpleName(), () -> {
            for (Intent i; started[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null;) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Holds the simulated card to the phone while that activity is in front. */
    public static void tap(ActivityController<?> activity) {
        activity.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, SimTag.create()));
    }

    /** A view looked up by its name, as the SDK itself does. */
    public static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }
}
