package cn.evmelio.connectfactory;

/**
 * UartService 的回调；子类只覆盖所需的方法。
 */
public class UartServiceCallback {

    /** TX 特征收到一包通知数据 */
    public void onDataAvailable(byte[] data) {
    }

    /** 服务发现完成，可以打开 TX 通知 */
    public void onServicesDiscovered() {
    }

    /** GATT 连接已断开 */
    public void onDisconnected() {
    }
}
