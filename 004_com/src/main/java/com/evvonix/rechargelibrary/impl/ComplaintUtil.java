/*
 * Opens ComplaintOrderActivity with the user name as the "username" extra, but only when
 * LNTReData.app_register is set; otherwise the call quietly does nothing.
 */
package com.evvonix.rechargelibrary.impl;

import android.content.Context;
import android.content.Intent;

import com.evvonix.rechargelibrary.ComplaintOrderActivity;
import com.evvonix.rechargelibrary.util.LNTReData;

public class ComplaintUtil {
	//还差登录判断
	public static void Complaint(Context c,String userName) {
		if (LNTReData.app_register) {
			Intent intent = new Intent(c, ComplaintOrderActivity.class);
			intent.putExtra("username", userName);
			c.startActivity(intent);
		}
	}
}
