/*
 * Starts UpdatePassActivity with the caller's user name as the "userName" extra, without any
 * registration check.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.content.Intent;

import com.evvonix.rechargelibrary.UpdatePassActivity;

public class UpdatePassUtil {
	public static void updatePass(Context c,String userName){
		Intent intent = new Intent(c,UpdatePassActivity.class);
		intent.putExtra("userName", userName);
		c.startActivity(intent);
	}
}
