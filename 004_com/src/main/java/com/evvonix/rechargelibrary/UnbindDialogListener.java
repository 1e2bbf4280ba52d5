/*
 * Carries out an unbind once the user confirms in mDialogShConnect, with behavior chosen by the
 * activity's connection_type. For 200 it clears the stored and in-memory MAC and the device,
 * resets the views to a reconnect prompt and stops the sh_img_shouhuan animation. For 204 it
 * clears linklove_mac, closes the connection through mConnectImplUtil and finishes the activity.
 */
package com.evvonix.rechargelibrary;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.view.DialogListener;

class UnbindDialogListener implements DialogListener {
	final UnbindClickListener	outer;

	UnbindDialogListener(UnbindClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void positive(Object... obj) {
		// For any other connection_type, confirm does nothing, and so does cancel.
		if (outer.activity.connection_type == 200) {
			outer.activity.relieve_bundle.setVisibility(View.GONE);
			LNTReData.putString("mac", "");
			outer.activity.MAC = "";
			outer.activity.btn_sh_layout.setVisibility(View.VISIBLE);
			outer.activity.btn_layout.setVisibility(View.GONE);
			outer.activity.text_mac.setText(outer.activity.getString(CPResourceUtil.getStringId(outer.activity
					.getApplicationContext(), "lntsdk_connect_reconnect")));
			outer.activity.lntsdk_card_id.setText("");
			LNTReData.device = null;
			AnimationDrawable anim = (AnimationDrawable) outer.activity.findViewById(
					outer.activity.getResources().getIdentifier("sh_img_shouhuan", "id",
							outer.activity.getPackageName())).getBackground();
			anim.stop();
		} else if (outer.activity.connection_type == 204) {
			LNTReData.putString("linklove_mac", "");
			outer.activity.mConnectImplUtil.closeLinkLoveConnect(outer.activity);
			outer.activity.finish();
		}
	}

	@Override
	public void negative() {

	}
}
