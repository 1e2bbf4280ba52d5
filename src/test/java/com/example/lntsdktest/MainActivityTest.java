/*
 * Drives MainActivity under Robolectric by clicking its buttons by their visible label, then reads
 * the intents it starts. One test checks that Login opens LoginActivity and that the screen stays
 * open. The other feeds the SDK's login callback a user and checks that Top-up and Complaint pass
 * that user on.
 */
package com.example.lntsdktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvonix.rechargelibrary.LoginActivity;
import com.evvonix.rechargelibrary.util.LNTReData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's entries open the SDK's screens as the host app's calls do, for the user that logged in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void loginEntryOpensTheSdkLoginScreen() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		tap(main.getWindow().getDecorView(), "Login");
		// getNextStartedActivity takes the oldest started intent not yet read, so each call right
		// after a tap gives that tap's intent.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Starting LoginActivity with the exact intent MainActivity built checks that the screen
		// does not finish on what it was handed.
		assertFalse(Robolectric.buildActivity(LoginActivity.class, next).setup().get().isFinishing());
	}

	@Test
	public void topUpAndComplaintHandTheSdkTheLoggedInUser() {
		LNTReData.app_register = true; // as in a fresh process
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		tap(main.getWindow().getDecorView(), "Login");
		// Calls the SDK's static login callback directly, as a successful login with id 10001 and
		// name henry_5 would.
		LoginActivity.loginInterface.onLoginState(true, "10001", "henry_5");
		tap(main.getWindow().getDecorView(), "Top-up");
		Intent topUp = shadowOf(main).getNextStartedActivity();
		tap(main.getWindow().getDecorView(), "Complaint");
		Intent complaint = shadowOf(main).getNextStartedActivity();
		assertEquals("henry_5", complaint.getStringExtra("username"));
		// Top-up is expected to carry the name henry_5 under the key userid, not the id 10001.
		assertEquals(complaint.getStringExtra("username"), topUp.getStringExtra("userid"));
	}

	/**
	 * Depth-first search from view for the first Button whose text equals label exactly; it clicks
	 * that button and returns the click's result, or returns false when no button matches.
	 */
	private static boolean tap(View view, String label) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
			return view.performClick();
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tap(((ViewGroup) view).getChildAt(i), label)) {
				return true;
			}
		}
		return false;
	}
}
