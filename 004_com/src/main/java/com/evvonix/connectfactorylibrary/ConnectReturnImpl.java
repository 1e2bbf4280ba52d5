package com.evvonix.connectfactorylibrary;

/**
 * 连接结果回调
 */
public interface ConnectReturnImpl {

	/**
	 * @param connectState 是否已连接
	 * @param mac 所连接的设备地址
	 */
	void connectResult(boolean connectState, String mac);
}
