/*
 * Opens RegisterActivity and hands it the callback through its static field, but only when
 * LNTReData.app_register is set; otherwise nothing is stored or reported.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.content.Intent;

import com.evvonix.rechargelibrary.RegisterActivity;
import com.evvonix.rechargelibrary.util.LNTReData;

public class RegisterUtil {

	public static void register(Context c, RegisterCallbackInterface registerInterface){
		if(LNTReData.app_register){
			RegisterActivity.registerInterface = registerInterface;
			Intent intent = new Intent(c, RegisterActivity.class);
			c.startActivity(intent);
		}
	}
}
