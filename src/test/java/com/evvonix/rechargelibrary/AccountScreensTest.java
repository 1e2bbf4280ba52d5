/*
 * Drives the SDK's login, register, change-password and forgotten-password screens in Robolectric
 * as a user would, while a UserService answers their real HTTP calls. Each test opens a screen
 * from a plain host activity through LoginUtil or UpdatePassUtil. It catches the started intent
 * with next and builds that activity, then fills and presses views it finds by resource name
 * through CPResourceUtil. The requests run on real threads, so clickAndWaitForReply and logIn poll
 * through waitFor until a new toast appears or the screen finishes. The login callback writes the
 * reported user id into loggedInId, which logIn returns.
 */
package com.evvonix.rechargelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evvonix.rechargelibrary.impl.LoginCallbackInterface;
import com.evvonix.rechargelibrary.impl.LoginUtil;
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
	/**
	 * Used only by string(), to turn an SDK string resource name into the text a toast is compared
	 * with.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/** The host app's screen that opens the SDK's screens. */
	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own service and
	 * starts with no registered users.
	 */
	private final UserService service = new UserService();
	/**
	 * Overwritten by the callback from the latest openLogin call; logIn reads it only once the
	 * login screen is finishing.
	 */
	private String loggedInId;

	@Before
	public void setUp() throws Exception {
		// Must be up before any screen is opened, since the screens send their requests to it.
		service.start();
		LNTReData.app_register = true; // the SDK's start state, which another test may have cleared
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void registersFromTheLoginScreenThenLogsIn() {
		// register returns the register screen; it finishing is how a successful registration
		// shows here.
		assertTrue(register("alice01", "secret1", "13800000001").isFinishing());
		// Every test in this class expects the same id back, whichever user logs in.
		assertEquals("10001", logIn("alice01", "secret1"));

		// The name is already taken, so the service refuses it even with a new password and phone.
		Activity again = register("alice01", "secret2", "13800000009");
		assertEquals(string("lntsdk_person_register_msg_already_exists"), ShadowToast.getTextOfLatestToast());
		// On refusal the register screen stays open and the wait dialog must still have been
		// dismissed.
		assertFalse(again.isFinishing());
		assertFalse("wait dialog left up", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void changedPasswordLogsIn() {
		register("bob0001", "secret1", "13800000002");
		// Opens the change-password screen for this user from the host, not from the login screen.
		UpdatePassUtil.updatePass(host, "bob0001");
		Activity update = next(host, UpdatePassActivity.class);
		type(update, "lntsdk_update_password_et_old_pass", "secret1");
		type(update, "lntsdk_update_password_et_new_pass", "secret2");
		type(update, "lntsdk_update_password_et_sure_pass", "secret2");
		// The screen reports the service's reply as a toast, so the test waits for that toast
		// before it checks for finishing.
		clickAndWaitForReply(update, "lntsdk_update_password_btn_update");
		assertTrue(update.isFinishing());
		assertEquals("10001", logIn("bob0001", "secret2"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheCheckCode() {
		register("carol01", "secret1", "13800000003");
		Activity login = openLogin();
		click(login, "person_login_forget_pass");
		Activity forget = next(login, ForgetPassWordActivity.class);
		type(forget, "lntsdk_forget_password_et_user_name", "carol01");
		// Reads the picture captcha's own text back from the CustomCodeView and types it, so it
		// always matches what the screen shows.
		type(forget, "lntsdk_forget_check_code", captcha(forget, "lntsdk_forget_btn_get_check_code"));
		// Asks for the check code; once that reply's toast is shown, service.checkCode can return
		// the code it issued for this user name.
		clickAndWaitForReply(forget, "lntsdk_forget_password_btn_get_check_code");
		type(forget, "lntsdk_forget_password_et_check_code", service.checkCode("carol01"));
		type(forget, "lntsdk_forget_password_et_password", "secret3");
		type(forget, "lntsdk_forget_password_et_sure_password", "secret3");
		clickAndWaitForReply(forget, "lntsdk_forget_password_btn_update");
		assertTrue(forget.isFinishing());
		assertEquals("10001", logIn("carol01", "secret3"));
	}

	@Test
	public void aFailedReplyTakesTheWaitDialogDown() {
		Activity login = openLogin();
		type(login, "person_et_login_user_name", "alice01");
		type(login, "person_et_login_pass", "secret1");
		// Only the next reply is replaced: a head with a non-zero code. The wait dialog must come
		// down on this failure path too.
		service.answerNextWith("{\"head\":{\"code\":2,\"message\":\"签名错误\"},\"body\":\"\"}");
		clickAndWaitForReply(login, "person_btn_login");
		assertFalse("wait dialog left up", ShadowDialog.getLatestDialog().isShowing());
		// A body that is not JSON at all, so the reply takes a different failure path.
		service.answerNextWith("Service Unavailable");
		clickAndWaitForReply(login, "person_btn_login");
		assertFalse("wait dialog left up", ShadowDialog.getLatestDialog().isShowing());

		click(login, "lntsdk_login_register");
		Activity register = next(login, RegisterActivity.class);
		type(register, "lntsdk_person_register_et_phone", "13800000004");
		type(register, "lntsdk_person_register_et_user_name", "dave001");
		type(register, "lntsdk_person_register_et_password", "secret1");
		type(register, "lntsdk_person_register_et_sure_password", "secret1");
		// Typed without asking for a check code first, because the reply below is forced anyway.
		type(register, "lntsdk_person_register_et_check_code", "123456");
		// Head code 0 but an empty body: the register screen is expected to stay open and to take
		// its dialog down.
		service.answerNextWith("{\"head\":{\"code\":0,\"message\":\"\"},\"body\":\"\"}");
		clickAndWaitForReply(register, "lntsdk_person_register_btn_register");
		assertFalse("wait dialog left up", ShadowDialog.getLatestDialog().isShowing());
		assertFalse(register.isFinishing());
	}

	@Test
	public void emptyPasswordIsRefused() {
		Activity login = openLogin();
		type(login, "person_et_login_user_name", "alice01");
		// A plain click is enough because the refusal happens without a request, and click already
		// idles the main looper.
		click(login, "person_btn_login");
		assertEquals(string("lntsdk_password_null_error"), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	/** Register screen through the login screen's link: picture captcha, SMS check code, register. */
	private Activity register(String name, String password, String phone) {
		// Each call opens a new login screen, so a test can register and then log in without
		// reusing finished screens.
		Activity login = openLogin();
		click(login, "lntsdk_login_register");
		Activity register = next(login, RegisterActivity.class);
		// The phone is typed before the code is requested, and service.checkCode(phone) then reads
		// the code issued for that number.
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

	/** Logs in and returns the user id onLoginState reports. */
	private String logIn(String name, String password) {
		Activity login = openLogin();
		type(login, "person_et_login_user_name", name);
		type(login, "person_et_login_pass", password);
		// A plain click, because success closes the screen instead of waiting for a toast.
		click(login, "person_btn_login");
		// Returns whatever the callback has stored by the time the screen is finishing.
		waitFor(login::isFinishing);
		return loggedInId;
	}

	private Activity openLogin() {
		// Each call installs a new callback that writes into loggedInId.
		LoginUtil.login(host, false, "", new LoginCallbackInterface() {
			@Override
			public void onLoginState(boolean state, String userId, String userName) {
				loggedInId = userId;
			}
		});
		return next(host, LoginActivity.class);
	}

	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// taken only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from the same intent hands the screen the extras its opener put there.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String captcha(Activity screen, String id) {
		return ((CustomCodeView) screen.findViewById(CPResourceUtil.getId(screen, id))).getCodeText();
	}

	private static void type(Activity screen, String id, String text) {
		((TextView) screen.findViewById(CPResourceUtil.getId(screen, id))).setText(text);
	}

	private static void click(Activity screen, String id) {
		View view = screen.findViewById(CPResourceUtil.getId(screen, id));
		// Fails the test on a click that a user could not make, such as a hidden button.
		assertTrue("pressed a view the user cannot see", view.isShown());
		view.performClick();
		// Runs the work that the click posted to the main looper before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button whose reply the screen shows as a toast, and waits for that toast. */
	private static void clickAndWaitForReply(Activity screen, String id) {
		// The reply is detected as any new toast, by count, not by its text.
		int toasts = ShadowToast.shownToastCount();
		click(screen, id);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	private String string(String name) {
		// Looks the string up by name in the same way the screens do.
		return app.getString(CPResourceUtil.getStringId(app, name));
	}

	/** Runs the main looper until the condition holds: the AsyncTask and the HTTP call run on real threads. */
	private static void waitFor(BooleanSupplier condition) {
		try {
			// Jobs.await idles the main looper every 5 ms and fails after 30 seconds.
			Jobs.await("the screen", condition);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure rather than a checked exception in each test.
			throw new AssertionError(e);
		}
		// One more idle, so work posted by the step that made the condition true has run before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
