/*
 * Runs as a single Robolectric test that opens the test app's launcher, prints each screen's
 * visible text and renders it to a PNG under target/start. The start.type system property picks
 * the link type, defaulting to 200. The start.entry property names the launcher button; without it
 * the run ends after the launcher. With it, the run types the type and MAC into the first two
 * input fields and clicks the button. It then builds every activity that main started, waits in
 * settle until each screen stops changing, and for 201 taps the card.
 */
package com.evvonix.rechargelibrary.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvonix.rechargelibrary.Jobs;
import com.example.lntsdktest.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;
import cn.evmelio.connectfactory.UartService;
import stubs.GattBand;
import stubs.PayApp;
import stubs.SimTag;
import stubs.UserService;
import stubs.WatchApp;

/**
 * Not a test: the README's start command (./start [label] [link type]) runs it alone. With the
 * stand-ins up as the tests set them, it opens the test app's launcher, prints its texts and
 * pictures it under target/start/; given a label, it types the link type (and the simulated band's
 * MAC), taps that entry as a user would and shows each screen that opens and the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SimTag.IsoDepShadow.class)
public class StartApp {

	/**
	 * The address of the GATT band built for types 205 and 206.
	 */
	private static final String BLE_MAC = "C0:11:22:33:44:55";
	private final UserService users = new UserService();
	/**
	 * Numbers the PNGs so that their names sort in the order the screens were shown.
	 */
	private int shot;

	@After
	public void stop() {
		// Undoes what start() brought up, including the system property shared across the JVM.
		users.stop();
		Jobs.server.stop();
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void start() throws Exception {
		Application app = Jobs.freshProcess();
		users.start();
		System.setProperty("robolectric.bindRealServices", "true");
		WatchApp.install(app, "2.3.0");
		PayApp.install(app, "2.0");
		// A value that is not a number makes parseInt throw before anything is shown.
		int type = Integer.parseInt(System.getProperty("start.type", "200"));
		if (type == 205) {
			ServicePropEntity se = BleManager.getInstance().getSeChara();
			new GattBand(BLE_MAC, se.getSrv(), se.getWri(), se.getRead(), GattBand.julinkBand());
		} else if (type == 206) {
			new GattBand(BLE_MAC, UartService.RX_SERVICE_UUID.toString(), UartService.RX_CHAR_UUID.toString(),
					UartService.TX_CHAR_UUID.toString(), GattBand.tlinkBand());
		}
		System.out.println("stand-ins: recharge server " + Jobs.server.getUrl() + ", user service 127.0.0.1:"
				+ UserService.PORT + ", card " + Jobs.CARD + " (band " + Jobs.BAND + ", BLE bands " + BLE_MAC
				+ ", watch app, SIM, NFC tag, pay app)");

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		show("launcher", main);
		String label = System.getProperty("start.entry", "").trim();
		if (label.isEmpty()) {
			return;
		}
		Button entry = null;
		for (Button b : all(main.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
			// Matches the label case-insensitively; with several matches the last in tree order is
			// kept.
			entry = b.getText().toString().equalsIgnoreCase(label) ? b : entry;
		}
		if (entry == null) {
			throw new IllegalArgumentException("no entry '" + label + "' on the launcher");
		}
		// 200 uses Jobs.BAND, 204 to 206 use BLE_MAC, and 201 to 203 leave the field empty.
		String mac = type == 200 ? Jobs.BAND : type > 203 ? BLE_MAC : "";
		List<EditText> fields = all(main.getWindow().getDecorView(), EditText.class, new ArrayList<>());
		// Relies on the launcher's first two input fields in tree order being the link type and
		// the MAC; with fewer than two fields this throws.
		fields.get(0).setText(String.valueOf(type));
		fields.get(1).setText(mac);
		System.out.println("type link " + type + (mac.isEmpty() ? "" : ", MAC " + mac) + "; tap [" + entry.getText() + "]");
		entry.performClick();
		// Runs the work the click posted, so any dialog it opens is already showing.
		shadowOf(Looper.getMainLooper()).idle();
		if (over() != null) {
			show(label, main);
		}
		Activity top = main;
		settle(main);
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;) {
			// The intent must name its component explicitly, because its class name is loaded to
			// build that screen.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			top = screen.get();
			settle(top);
			show(label, top);
			// An NFC query screen that is still open is waiting for a tap, so the card is tapped
			// and the run settles again.
			if (type == 201 && !top.isFinishing()) {
				System.out.println("hold the card to the phone");
				Jobs.tap(screen);
				settle(top);
			}
		}
		// The result is pictured on main when no screen opened or the last one has finished.
		if (top == main || top.isFinishing()) {
			show("result", main);
		}
	}

	/** Runs the app until its screen has not changed for two seconds (at most a minute). */
	private void settle(Activity top) throws InterruptedException {
		String last = null;
		// 40 unchanged rounds of 50 ms make the two quiet seconds; 1200 rounds of 50 ms cap the
		// wait at one minute of sleeping.
		for (int quiet = 0, i = 0; quiet < 40 && i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			View dialog = over();
			// The screen's text and the dialog's text are joined with "|" into one snapshot, so a
			// change in either resets quiet to 0.
			String now = texts(top.getWindow().getDecorView(), new StringBuilder()) + "|"
					+ (dialog == null ? "" : texts(dialog, new StringBuilder()));
			quiet = now.equals(last) ? quiet + 1 : 0;
			last = now;
		}
	}

	/** The dialog showing over the app, or null. */
	private static View over() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and only while it is showing.
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/** Prints a screen's texts and any dialog over it, and pictures both in one PNG. */
	private void show(String name, Activity activity) throws Exception {
		View screen = activity.getWindow().getDecorView();
		View over = over();
		// The decor view must already be laid out, because a width or height of 0 makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (over != null) {
			// An alpha of 0x80 dims the screen to about half before the dialog is drawn centred
			// over it.
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.translate((screen.getWidth() - over.getWidth()) / 2f, (screen.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
		}
		// Non-word runs become "_", so the label "my card" on the third picture gives
		// target/start/3-my_card.png.
		File png = new File("target/start/" + (++shot) + "-" + name.replaceAll("\\W+", "_") + ".png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " -> " + png);
		System.out.print(texts(screen, new StringBuilder()));
		if (over != null) {
			System.out.println("-- dialog");
			System.out.print(texts(over, new StringBuilder()));
		}
	}

	/** The texts a user sees: buttons in [ ], input fields in < >. */
	private static StringBuilder texts(View view, StringBuilder out) {
		// A view that is not shown is skipped together with all its children.
		if (!view.isShown()) {
			return out;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String text = tv.getText().toString();
			if (view instanceof EditText) {
				// An empty field prints its hint, so the user's prompt still shows.
				out.append("  <").append(text.isEmpty() ? tv.getHint() : text).append(">\n");
			} else if (view instanceof Button) {
				out.append("  [").append(text).append("]\n");
			} else if (!text.isEmpty()) {
				out.append("  ").append(text.replace("\n", "\n  ")).append("\n");
			}
		}
		// The loop's condition checks for a ViewGroup on every round, so for a plain view it runs
		// zero times.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	/** The views of that class on a screen, top to bottom. */
	private static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
		// Adds the parent before it visits the children, so the list follows tree order.
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all(((ViewGroup) view).getChildAt(i), type, out);
		}
		return out;
	}
}
