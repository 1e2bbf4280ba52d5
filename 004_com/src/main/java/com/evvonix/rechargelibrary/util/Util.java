package com.evvonix.rechargelibrary.util;

import org.xxtea.XXTEA;

import java.nio.charset.StandardCharsets;

public class Util {
    /**
     * xxtea of text under the key made from the timestamp. Returns {timestamp, key, text, cipher},
     * the cipher being base64 text.
     */
    public static String[] encrypt(String timestamp, String text) {
        String key = xxteaKey(timestamp);
        return new String[] { timestamp, key, text, XXTEA.encryptToBase64String(text, key) };
    }

    /**
     * The xxtea key of a message: the first 16 hex digits of the MD5 of its timestamp. The server uses
     * the same rule both ways.
     */
    static String xxteaKey(String timestamp) {
        return MD5(timestamp).substring(0, 16);
    }

    /** MD5 of the UTF-8 text as 32 lower-case hex digits. */
    public static String MD5(String text) {
        return MD5.getMD5(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lower-case hex, two digits a byte. */
    public static String formatBytes(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Four bytes, big-endian: the index and length fields of a reqinfo entry. */
    public static byte[] intToBytes(int n) {
        return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
    }
}
