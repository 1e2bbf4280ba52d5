/*
 * Handles the answers to a confirm dialog whose UnbindDialogListener and UnbindClickListener lead
 * to the ConnectionActivity. Confirm starts the sh_img_shouhuan animation, shows both button
 * layouts, saves the device address as the MAC, shows a loading dialog and calls
 * PowerUtil.PowerOn. Cancel restarts device search with an empty address.
 */
package com.evvonix.rechargelibrary;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.PowerUtil;
import com.evvonix.rechargelibrary.view.DialogListener;

class BindConfirmListener implements DialogListener {
	final UnbindDialogListener	outer;

	BindConfirmListener(UnbindDialogListener outer) {
		this.outer = outer;
	}

	@Override
	public void positive(Object... obj) {
		// The id is resolved by name at runtime, so the layout must hold sh_img_shouhuan with an
		// AnimationDrawable background.
		AnimationDrawable anim = (AnimationDrawable) outer.outer.activity.findViewById(
				outer.outer.activity.getResources().getIdentifier("sh_img_shouhuan", "id",
						outer.outer.activity.getPackageName())).getBackground();
		anim.start();
		outer.outer.activity.btn_sh_layout.setVisibility(View.VISIBLE);
		outer.outer.activity.btn_layout.setVisibility(View.VISIBLE);
		// Requires LNTReData.device to be set.
		LNTReData.MAC = LNTReData.device.getAddress().trim();
		outer.outer.activity.text_mac.setText("MAC: " + LNTReData.MAC);
		LNTReData.putString("mac", LNTReData.MAC);
		String nowLoading = outer.outer.activity.getResources()
				.getString(CPResourceUtil.getStringId(outer.outer.activity, "lntsdk_now_loading"));
		outer.outer.activity.connectTypeDialogShow(nowLoading);
		PowerUtil.PowerOn(outer.outer.activity, outer.outer.activity.mHandler, outer.outer.activity.activity);
	}

	@Override
	public void negative() {
		// 取消绑定流程
		outer.outer.activity.findDevice("");
	}
}
