package cn.com.cylalix.bleservice.utils;

/**
 * 数据转换
 */
public class ConvertUtil {

    private final static char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节转十六进制文本（日志用），null 返回 "null"
     */
    public static String bytesToHex(byte[] data) {
        if (null == data) {
            return "null";
        }
        char[] arrHex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            arrHex[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            arrHex[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(arrHex);
    }
}
