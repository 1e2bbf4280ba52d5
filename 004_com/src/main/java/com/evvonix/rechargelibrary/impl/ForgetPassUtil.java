/*
 * Starts ForgetPassWordActivity from the given context, with no extras and no registration check.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.content.Intent;

import com.evvonix.rechargelibrary.ForgetPassWordActivity;

public class ForgetPassUtil {
	public static void forgetPass(Context c){
		Intent intent = new Intent(c,ForgetPassWordActivity.class);
		c.startActivity(intent);
	}
}
