/*
 * Static entry points that each build a new AddRecharge and pass their arguments on to it;
 * isDialogView returns what that new instance reports.
 */
package com.evvonix.rechargelibrary.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class AddRechargeUtil {
	public static CloseCallbackInterface closeInterface;

	public static void addRecharge(Activity ac,Context c, Handler h, int type,
			String userId) {
		AddRecharge ad = new AddRecharge();
		ad.addRecharge(ac,c, h, type,userId);
	}

	public static boolean isDialogView() {
		// Asks a new instance, not the one an earlier addRecharge call used.
		AddRecharge ad = new AddRecharge();
		return ad.isDialogView();
	}

	public static void sendNfcBusiness() {
		AddRecharge ad = new AddRecharge();
		ad.sendNfcBusiness();

	}

}
