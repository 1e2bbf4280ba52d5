/*
 * Click handler for unbinding. Without a user id it goes to login; otherwise it asks for
 * confirmation in mDialogShConnect, which an UnbindDialogListener answers.
 */
package com.evvonix.rechargelibrary;

import android.text.TextUtils;
import android.view.View;

import com.evvonix.rechargelibrary.util.LNTReData;

class UnbindClickListener implements View.OnClickListener {
	final ConnectionActivity	activity;

	UnbindClickListener(ConnectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (TextUtils.isEmpty(LNTReData.userid)) {
			activity.login();
		} else {
			String txt = "";
			// Only connection_type 200 and 204 set a prompt; any other value shows the dialog with
			// empty text.
			if (activity.connection_type == 200) {
				txt = "您确定要解除跟刷刷手环的绑定吗?";
			} else if (activity.connection_type == 204) {
				txt = "您确定要解除跟该手环的绑定吗?";
			}
			activity.mDialogShConnect.setDialogText(txt);
			activity.mDialogShConnect.setDialogListener(new UnbindDialogListener(this));
			activity.mDialogShConnect.show();
		}
	}
}
