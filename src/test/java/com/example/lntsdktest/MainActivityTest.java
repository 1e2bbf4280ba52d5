package com.example.lntsdktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvonix.rechargelibrary.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's login entry opens the SDK's login screen, as the host app's call does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void loginEntryOpensTheSdkLoginScreen() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		tap(main.getWindow().getDecorView(), "Login");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(LoginActivity.class, next).setup().get().isFinishing());
	}

	private static boolean tap(View view, String label) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tap(((ViewGroup) view).getChildAt(i), label)) {
				return true;
			}
		}
		return false;
	}
}
