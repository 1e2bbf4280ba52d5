package cn.com.cylalix.bleservice;

// BleService 通知客户端：蓝牙开关、连接状态及 GATT 事件
interface IBleCallback {
	void setBleSwitch(int nPower);
	void setBleState(int nState);
	void onServicesDiscovered();
	void onCharacteristicWrite(String uuid);
	void onDescriptorWrite(String uuid);
	void onCharacteristicChanged(String uuid);
}
