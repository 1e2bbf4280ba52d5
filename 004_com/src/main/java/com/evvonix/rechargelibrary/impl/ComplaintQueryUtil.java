package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.content.Intent;

import com.evvonix.rechargelibrary.ComplaintSelectActivity;
import com.evvonix.rechargelibrary.util.LNTReData;

public class ComplaintQueryUtil {
	// Opens the complaint history of the user; like ComplaintUtil, only for a registered app.
	public static void ComplaintQuery(Context c, String userName) {
		if (LNTReData.app_register) {
			Intent intent = new Intent(c, ComplaintSelectActivity.class);
			intent.putExtra("username", userName);
			c.startActivity(intent);
		}
	}
}
