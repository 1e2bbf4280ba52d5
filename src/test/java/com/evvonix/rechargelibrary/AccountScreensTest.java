package com.evvonix.rechargelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evvonix.rechargelibrary.impl.ForgetPassUtil;
import com.evvonix.rechargelibrary.impl.RegisterUtil;
import com.evvonix.rechargelibrary.impl.UpdatePassUtil;
import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.view.CustomCodeView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UserService;

/** The account screens as a user drives them, against the user-service stand-in over real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/** The host app's screen that opens the SDK's screens. */
	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	private final UserService service = new UserService();
	private boolean registered;

	@Before
	public void setUp() throws Exception {
		service.start();
		LNTReData.app_register = true; // the SDK's start state, which another test may have cleared
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void registersWithTheCheckCode() {
		assertTrue(register("alice01", "secret1", "13800000001").isFinishing());
		assertTrue(registered);

		Activity again = register("alice01", "secret2", "13800000009");
		assertEquals(string("lntsdk_person_register_msg_already_exists"), ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		assertFalse("wait dialog left up", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void changedPasswordReplacesTheOldOne() {
		register("bob0001", "secret1", "13800000002");
		assertTrue(changePassword("bob0001", "secret1", "secret2").isFinishing());
		Activity again = changePassword("bob0001", "secret1", "secret3");
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void forgottenPasswordIsResetWithTheCheckCode() {
		register("carol01", "secret1", "13800000003");
		ForgetPassUtil.forgetPass(host);
		Activity forget = next(host, ForgetPassWordActivity.class);
		type(forget, "lntsdk_forget_password_et_user_name", "carol01");
		type(forget, "lntsdk_forget_check_code", captcha(forget, "lntsdk_forget_btn_get_check_code"));
		clickAndWaitForReply(forget, "lntsdk_forget_password_btn_get_check_code");
		type(forget, "lntsdk_forget_password_et_check_code", service.checkCode("carol01"));
		type(forget, "lntsdk_forget_password_et_password", "secret3");
		type(forget, "lntsdk_forget_password_et_sure_password", "secret3");
		clickAndWaitForReply(forget, "lntsdk_forget_password_btn_update");
		assertTrue(forget.isFinishing());
		assertTrue(changePassword("carol01", "secret3", "secret4").isFinishing());
	}

	@Test
	public void emptyUserNameIsRefused() {
		RegisterUtil.register(host, null);
		Activity register = next(host, RegisterActivity.class);
		click(register, "lntsdk_person_register_btn_register");
		assertEquals(string("lntsdk_user_name_null_error"), ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
	}

	/** Register screen: picture captcha, SMS check code, then the form. */
	private Activity register(String name, String password, String phone) {
		RegisterUtil.register(host, () -> registered = true);
		Activity register = next(host, RegisterActivity.class);
		type(register, "lntsdk_person_register_et_phone", phone);
		type(register, "lntsdk_register_check_code", captcha(register, "lntsdk_register_btn_get_check_code"));
		clickAndWaitForReply(register, "lntsdk_person_register_btn_check_code");
		type(register, "lntsdk_person_register_et_user_name", name);
		type(register, "lntsdk_person_register_et_password", password);
		type(register, "lntsdk_person_register_et_sure_password", password);
		type(register, "lntsdk_person_register_et_check_code", service.checkCode(phone));
		clickAndWaitForReply(register, "lntsdk_person_register_btn_register");
		return register;
	}

	private Activity changePassword(String name, String oldPassword, String newPassword) {
		UpdatePassUtil.updatePass(host, name);
		Activity update = next(host, UpdatePassActivity.class);
		type(update, "lntsdk_update_password_et_old_pass", oldPassword);
		type(update, "lntsdk_update_password_et_new_pass", newPassword);
		type(update, "lntsdk_update_password_et_sure_pass", newPassword);
		clickAndWaitForReply(update, "lntsdk_update_password_btn_update");
		return update;
	}

	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String captcha(Activity screen, String id) {
		return ((CustomCodeView) screen.findViewById(CPResourceUtil.getId(screen, id))).getCodeText();
	}

	private static void type(Activity screen, String id, String text) {
		((TextView) screen.findViewById(CPResourceUtil.getId(screen, id))).setText(text);
	}

	private static void click(Activity screen, String id) {
		screen.findViewById(CPResourceUtil.getId(screen, id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button whose reply the screen shows as a toast, and waits for that toast. */
	private static void clickAndWaitForReply(Activity screen, String id) {
		int toasts = ShadowToast.shownToastCount();
		click(screen, id);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	private String string(String name) {
		return app.getString(CPResourceUtil.getStringId(app, name));
	}

	/** Runs the main looper until the condition holds: the AsyncTask and the HTTP call run on real threads. */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
