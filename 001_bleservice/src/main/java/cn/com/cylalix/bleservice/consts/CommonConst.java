package cn.com.cylalix.bleservice.consts;

/**
 * 公共常量及工具
 */
public class CommonConst {

    /**
     * 合包：把 data 接在 head 之后，head 为 null 时（第一包）返回 data 的副本
     */
    public static byte[] mergeData(byte[] head, byte[] data) {
        int nHead = null == head ? 0 : head.length;
        int nData = null == data ? 0 : data.length;
        byte[] arrResult = new byte[nHead + nData];
        if (nHead > 0) {
            System.arraycopy(head, 0, arrResult, 0, nHead);
        }
        if (nData > 0) {
            System.arraycopy(data, 0, arrResult, nHead, nData);
        }
        return arrResult;
    }
}
