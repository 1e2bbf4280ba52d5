package com.garbebex.sharkey.utils;

import com.evvonix.rechargelibrary.util.LNTReData;

/**
 * Hex conversions for the watch channel; the same as LNTReData's.
 */
public class HexSupport {

	/** Lowercase hex of the bytes; null gives null. */
	public static String toHexFromBytes(byte[] data) {
		return LNTReData.formatBytes(data);
	}

	public static byte[] toBytesFromHex(String hex) {
		return LNTReData.StrToBytes(hex);
	}
}
