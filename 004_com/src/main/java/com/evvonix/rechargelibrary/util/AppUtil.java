package com.evvonix.rechargelibrary.util;

import org.xxtea.XXTEA;

public class AppUtil {
    /**
     * Opens the data of a server reply: xxtea under the key of the reply's timestamp, then base64 of
     * the JSON text. A reply that does not open gives "".
     */
    public static String appDeData(String timestamp, String data) {
        try {
            String base64 = XXTEA.decryptBase64StringToString(data, Util.xxteaKey(timestamp));
            return base64 == null ? "" : EncryptionUtil.decodeStr(base64);
        } catch (Exception e) {
            return "";
        }
    }
}
