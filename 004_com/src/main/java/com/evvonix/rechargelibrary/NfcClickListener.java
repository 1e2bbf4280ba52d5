/*
 * Handles a click that starts NFC recharge. Without a user id it sends the user to login.
 * Otherwise it resets the reader in LNTReData.nfc, and for card type 01 it builds a login packet
 * and opens the recharge screen with add_recharge. Other types get an error toast, and no reader
 * gets a tip toast.
 */
package com.evvonix.rechargelibrary;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;
import com.evvonix.rechargelibrary.view.ToastView;

class NfcClickListener implements View.OnClickListener {
	final ConnectionActivity	activity;

	NfcClickListener(ConnectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (TextUtils.isEmpty(LNTReData.userid)) {
			activity.login();
		} else {
			if (LNTReData.nfc != null) {
				// If the reset fails, mDialogView is shown. On success the reader is closed before
				// the card type is checked, so it is closed in both branches.
				if (LNTReData.nfc.NfcReset()) {
					LNTReData.nfc.nfcClose();
					if (LNTReData.cardType.equals("01")) {
						// The packet is stored in post_input[0] and is built from the platform, a
						// JSON object holding the user id, and the value 2.
						LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}", "2" });
						activity.startRechargeActivity("add_recharge");
					} else {
						String error_invalidCard = activity.getResources().getString(
								CPResourceUtil.getStringId(activity, "lntsdk_nfc_error"));
						activity.showToast(error_invalidCard);
					}
				} else {
					activity.mDialogView.show();
				}
			} else {
				String tip = activity.getResources().getString(CPResourceUtil.getStringId(activity, "lntsdk_nfc_tip"));
				ToastView.makeText(activity, R.drawable.lntsdk_alh, tip, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
