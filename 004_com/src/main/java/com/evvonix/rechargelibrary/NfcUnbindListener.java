/*
 * On confirm, clears the bound device through the ConnectionActivity reached via NfcClickListener.
 * It hides both button layouts, stores an empty mac, and clears the link view, card id and
 * LNTReData.device. It then stops the sh_img_shouhuan animation. Cancel does nothing.
 */
package com.evvonix.rechargelibrary;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.view.DialogListener;

class NfcUnbindListener implements DialogListener {
	final NfcClickListener	outer;

	NfcUnbindListener(NfcClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void positive(Object... obj) {
		outer.activity.btn_layout.setVisibility(View.GONE);
		LNTReData.putString("mac", "");
		outer.activity.setLinkLoveView("");
		outer.activity.btn_sh_layout.setVisibility(View.GONE);
		outer.activity.text_mac.setText("手环已解除绑定请重新连接");
		outer.activity.lntsdk_card_id.setText("");
		// Once device is cleared, a later bind must set it again before BindConfirmListener reads
		// its address.
		LNTReData.device = null;
		AnimationDrawable anim = (AnimationDrawable) outer.activity.findViewById(
				outer.activity.getResources().getIdentifier("sh_img_shouhuan", "id", outer.activity.getPackageName())).getBackground();
		anim.stop();
	}

	@Override
	public void negative() {

	}
}
