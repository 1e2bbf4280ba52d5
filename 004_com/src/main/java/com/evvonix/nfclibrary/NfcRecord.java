package com.evvonix.nfclibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evvonix.rechargelibrary.util.LNTReData;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the card's transaction records (1 to 12, newest first) on its own thread. The handler
 * gets what 0 with "stateCode=9000&respMsg=" and the records in hex joined by commas, or what 1
 * with an error text.
 */
public class NfcRecord {

	private static final int MAX_RECORDS = 12;

	private Handler handler;

	public NfcRecord(Context context, Handler handler) {
		this.handler = handler;
	}

	public void onNewIntent(Intent intent) {
		new NfcCardReader(intent, handler, "读取交易记录失败，请重试") {
			@Override
			String read() throws Exception {
				send(NfcCardReader.SELECT_DDF1, NfcCardReader.SELECT_ADF3);
				List<String> records = new ArrayList<String>();
				for (int n = 1; n <= MAX_RECORDS; n++) {
					String reply = LNTReData.formatBytes(transceive(new byte[] {
							0x00, (byte) 0xB2, (byte) n, (byte) 0xC4, 0x00 }));
					// 6a83: no record under this number, so none after it either
					if (!reply.endsWith("9000")) {
						break;
					}
					records.add(reply.substring(0, reply.length() - 4));
				}
				if (records.isEmpty()) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				for (String r : records) {
					sb.append(sb.length() == 0 ? "" : ",").append(r);
				}
				return sb.toString();
			}
		}.start();
	}
}
