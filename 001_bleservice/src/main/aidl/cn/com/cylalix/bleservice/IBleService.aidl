package cn.com.cylalix.bleservice;

import cn.com.cylalix.bleservice.IBleCallback;

// BleService 对外接口
interface IBleService {
	int getBleState();
	int getBleSwitch();
	int connect(String strAddr);
	void disconnect();
	boolean discoverServices();
	boolean registerCallback(IBleCallback callback);
	boolean unregisterCallback(IBleCallback callback);
	boolean enableCharac(String svr, String read);
	boolean readRequest(String src, String read);
	void setMode(int mode);
	boolean sendData(String src, String write, in byte[] data);
	byte[] getResp();
	void cleanResp();
}
