package com.evvonix.nfclibrary;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Message;

import com.evvonix.rechargelibrary.util.LNTReData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One read of a tapped card over IsoDep on a thread of its own. The connection is closed before
 * the result is posted, so the receiver may connect to the same tag again.
 */
abstract class NfcCardReader extends Thread {

	static final byte[] SELECT_DDF1 = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02,
			(byte) 0xDD, (byte) 0xF1 };
	static final byte[] SELECT_ADF3 = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02,
			(byte) 0xAD, (byte) 0xF3 };
	static final byte[] READ_CARD_NO = { 0x00, (byte) 0xB0, (byte) 0x95, 0x08,
			0x08 };

	private final Tag tag;
	private final Handler handler;
	private final String failText;
	private IsoDep isoDep;

	NfcCardReader(Intent intent, Handler handler, String failText) {
		this.tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		this.handler = handler;
		this.failText = failText;
	}

	/** The reply text for respMsg, or null when the card gave none. */
	abstract String read() throws Exception;

	byte[] transceive(byte[] apdu) throws IOException {
		return isoDep.transceive(apdu);
	}

	/** Sends each command; every reply must end in 9000 and is kept without it. */
	List<String> send(byte[]... apdus) throws IOException {
		List<String> replies = new ArrayList<String>();
		for (byte[] apdu : apdus) {
			String reply = LNTReData.formatBytes(transceive(apdu));
			if (reply == null || !reply.endsWith("9000")) {
				throw new IOException("card replied " + reply);
			}
			replies.add(reply.substring(0, reply.length() - 4));
		}
		return replies;
	}

	@Override
	public void run() {
		String result = null;
		try {
			isoDep = IsoDep.get(tag);
			if (isoDep != null) {
				isoDep.connect();
				result = read();
			}
		} catch (Exception e) {
			LNTReData.LntLog("NFC", "read card: " + e);
		} finally {
			try {
				if (isoDep != null) {
					isoDep.close();
				}
			} catch (IOException e) {
			}
		}
		Message msg = Message.obtain();
		if (result != null) {
			msg.what = 0;
			msg.obj = "stateCode=9000&respMsg=" + result;
		} else {
			msg.what = 1;
			msg.obj = failText;
		}
		handler.sendMessage(msg);
	}
}
