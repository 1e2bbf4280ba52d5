package com.evvonix.nfclibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;

/**
 * Reads the logical card number of a tapped card on its own thread. The handler gets what 0 with
 * "stateCode=9000&respMsg=" and the 16 hex digits, or what 1 with an error text.
 */
public class NfcLogicalNo {

	private Handler handler;

	public NfcLogicalNo(Context context, Handler handler) {
		this.handler = handler;
	}

	public void onNewIntent(Intent intent) {
		new NfcCardReader(intent, handler, "读取卡号失败，请重试") {
			@Override
			String read() throws Exception {
				List<String> replies = send(NfcCardReader.SELECT_DDF1,
						NfcCardReader.READ_CARD_NO);
				String cardNo = replies.get(1);
				return cardNo.length() == 16 ? cardNo : null;
			}
		}.start();
	}
}
