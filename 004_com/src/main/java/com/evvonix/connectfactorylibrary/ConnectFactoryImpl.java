package com.evvonix.connectfactorylibrary;

import android.content.Context;

/**
 * 蓝牙卡连接工厂：每种手环（LINKLOVE、Julink、TLink）各有一个实现，SDK 通过
 * LNTReData.connectFactoryImpl 调用。返回 Object 的方法在成功路径上返回 Boolean。
 */
public interface ConnectFactoryImpl {

	/** 协议类型，0 为默认 */
	void setType(int nModeType);

	/** 连接 mac 对应的设备，结果只经 connectReturn 返回 */
	void connection(Context context, String mac, ConnectReturnImpl connectReturn);

	Object closeConnection();

	/** 发送 APDU，返回带 SW1 SW2 的响应 */
	byte[] transmit(byte[] bytes);

	Object ledShow();

	Object shake();

	Object powerOff();

	Object powerOn();

	Object openCommunication();

	Object closeCommunication();

	int getElectricQuantity();

	/** 已连接时为 true */
	Object getConnectState();
}
