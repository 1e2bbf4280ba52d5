package com.evvonix.rechargelibrary.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

/**
 * The phone's NFC adapter and what an activity needs for foreground dispatch of card taps.
 */
public class NFCUtil {

	private Context context;
	private NfcAdapter mNfcAdapter;

	public NFCUtil(Context context) {
		this.context = context;
		mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
	}

	public boolean isSupportNFCFunction() {
		return mNfcAdapter != null;
	}

	public boolean isNFCFFunctionOpen() {
		return mNfcAdapter != null && mNfcAdapter.isEnabled();
	}

	public NfcAdapter getNfcAdapter() {
		return mNfcAdapter;
	}

	/**
	 * Taps come back to the running activity of that class through onNewIntent (single top); the
	 * system fills in the tag.
	 */
	public PendingIntent getmPendingIntent(Class<?> activityClass) {
		Intent intent = new Intent(context, activityClass)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	public static IntentFilter[] getmFilter() {
		return new IntentFilter[] { new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED) };
	}

	/** The transit card is an ISO 14443-4 (IsoDep) card. */
	public static String[][] getmTecList() {
		return new String[][] { { IsoDep.class.getName() } };
	}
}
