/*
 * Runs a bound Android service that manages one Bluetooth LE GATT connection for remote clients.
 * Clients call the binder stub to connect, discover services, enable notifications and queue
 * writes. The GATT callback then drives a per-connection controller and reports each event back
 * through the registered callback list. Connection state lives in m_nBleState: 18 when closed, 19
 * while a connect is pending, and 22 once connected. A Handler enforces 15-second limits on both
 * connect and disconnect, and a broadcast receiver tracks the adapter switch and confirms pairing
 * for the connected device.
 */
package cn.com.cylalix.bleservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import cn.com.cylalix.bleservice.utils.ConvertUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleService extends Service {

	private final static String TAG = "BleService";

	/**
	 * Delay in milliseconds used both to abandon a pending connect (message 0x30001) and to force
	 * the close when no disconnected callback arrives (message 0x30002).
	 */
	private final static int CONNECT_TIMEOUT = 15000;

	/**
	 * Adapter switch as last seen: STATE_ON or STATE_OFF from getBleAdapter, the raw EXTRA_STATE
	 * from BleReceiver, or Integer.MIN_VALUE when the device lacks the LE feature.
	 */
	private int m_nBleSwitch = BluetoothAdapter.STATE_OFF;
	/**
	 * Reported by getBleState and pushed to clients as event 0x2001; connBle refuses a new attempt
	 * while it holds 19.
	 */
	private int m_nBleState = 18;
	private int m_nBleConnect = 18;
	private BluetoothAdapter m_adtBle = null;
	private BluetoothGatt m_gattBle = null;

	// 回调列表
	private RemoteCallbackList<IBleCallback> m_callbackBle = new RemoteCallbackList<IBleCallback>();
	private BleReceiver m_brBle = new BleReceiver();

	/**
	 * Selects which controller backs a connection: 2 means BleDataController, any other value
	 * BleController. Every later call reads it again, so changing it while connected makes those
	 * calls look at the other controller field.
	 */
	private int m_nModule = 2;

	private BleController m_ctrlBle = null;

	/**
	 * Built on connect in mode 2 and destroyed by closeDevice; while it is null, sendData returns
	 * false and getResp returns null.
	 */
	private BleDataController m_ctrlBleData = null;

	private int m_nRespLen = 0;

	/**
	 * Twenty zero bytes. A notification exactly equal to this is dropped when no response is
	 * pending; Arrays.equals also compares length, so shorter all-zero payloads are kept.
	 */
	private byte[] m_arrErr = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00 };

	@Override
	public void onCreate() {
		super.onCreate();

		// Covers adapter on/off, bond changes and pairing requests for the service's whole
		// lifetime; onDestroy unregisters it.
		IntentFilter ifBle = new IntentFilter();
		ifBle.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		ifBle.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		ifBle.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		registerReceiver(m_brBle, ifBle);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Refreshes the cached adapter on each start; it stays null if LE is missing or the
		// adapter is off, and connBle retries the lookup later.
		if (hasBle()) {
			m_adtBle = getBleAdapter();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (hasBle()) {
			m_adtBle = getBleAdapter();
		}
		// Each bind gets a new stub, but all stubs share this service's single GATT client and
		// state.
		return new BleServiceImpl();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (null != m_brBle) {
			unregisterReceiver(m_brBle);
		}

		// the disconnect may be reported, and m_gattBle cleared, before close
		BluetoothGatt gatt = m_gattBle;
		if (null != gatt) {
			gatt.disconnect();
			gatt.close();
		}
	}

	/**
	 * Only when the feature is absent does it touch the switch, marking it Integer.MIN_VALUE.
	 */
	private boolean hasBle() {
		boolean bRet = true;

		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			m_nBleSwitch = Integer.MIN_VALUE;
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Returns the adapter only when it exists and is enabled, and sets m_nBleSwitch to match. In
	 * both cases the state is reset to 18.
	 */
	private BluetoothAdapter getBleAdapter() {
		BluetoothManager mgBle = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adtBle = mgBle.getAdapter();
		if (null == adtBle || !adtBle.isEnabled()) {
			m_nBleSwitch = BluetoothAdapter.STATE_OFF;
			m_nBleState = 18;
			return null;
		}

		m_nBleSwitch = BluetoothAdapter.STATE_ON;
		m_nBleState = 18;
		return adtBle;
	}

	/**
	 * Starts an asynchronous connect and returns a code: 4 while a connect is pending, 1 for a
	 * null address, 0 without the LE feature, 2 with no enabled adapter, 3 with no device object,
	 * and 200 once connectGatt is issued. A return of 200 only means the attempt began; the
	 * outcome arrives in onConnectionStateChange.
	 */
	private int connBle(String sAddr) {
		Log.v(TAG, "Enter connBle");
		if (19 == m_nBleState) {
			Log.v(TAG, "bluetooth is connecting");
			return 4;
		}

		if (null == sAddr) {
			Log.v(TAG, "address is null");
			return 1;
		}

		if (null == m_adtBle) {
			if (!hasBle()) {
				Log.v(TAG, "bluetooth is error");
				return 0;
			}
			m_adtBle = getBleAdapter();
			if (null == m_adtBle) {
				Log.v(TAG, "adapter is null");
				return 2;
			}
		}

		// getRemoteDevice throws IllegalArgumentException for a malformed address, and nothing
		// here catches it.
		BluetoothDevice btd = m_adtBle.getRemoteDevice(sAddr);
		if (null == btd) {
			Log.v(TAG, "it has not remote device");
			return 3;
		}

		// Set before connectGatt so that a second call during the attempt returns 4; closeDevice
		// or getBleAdapter put the state back to 18.
		m_nBleState = 19;

		{
			// add timeout
			Message msg = new Message();
			// If no connected state arrives within CONNECT_TIMEOUT, the handler runs disconnBle;
			// onConnectionStateChange removes this message on success.
			msg.what = 0x30001;
			msg.obj = 18;
			hdBle.sendMessageDelayed(msg, CONNECT_TIMEOUT);
		}

		// The previous client is closed before it is replaced, so only one GATT client is held at
		// a time.
		if (null != m_gattBle) {
			m_gattBle.close();
		}
		m_gattBle = btd.connectGatt(this, false, gattCallback);
		Log.v(TAG, "Leave  connBle");
		return 200;
	}

	/**
	 * Calls BluetoothGatt's hidden refresh method by reflection to drop the cached service table.
	 * getMethod throws rather than returning null when the method is absent, so the catches turn
	 * any failure into false.
	 */
	private boolean refreshCache() {
		boolean bIsRefresh = false;
		if (null == m_gattBle) {
			return false;
		}

		try {
			Method meth = m_gattBle.getClass().getMethod("refresh");
			if (null != meth) {
				bIsRefresh = (Boolean) meth.invoke(m_gattBle);
			}
		} catch (NoSuchMethodException E) {
			Log.e(TAG, E.getMessage());
		} catch (InvocationTargetException E) {
			Log.e(TAG, E.getMessage());
		} catch (IllegalAccessException E) {
			Log.e(TAG, E.getMessage());
		}

		return bIsRefresh;
	}

	/**
	 * Enables local delivery, then writes the notification-enable value into the characteristic's
	 * descriptor. A true result only means the write was requested; completion comes back as event
	 * 0x2004 from onDescriptorWrite. UUID.fromString throws on malformed strings.
	 */
	private boolean enableNotify(String accService, String accRead) {
		Log.v(TAG, "Enter enableCharac");
		boolean enabled = false;

		if (null == m_gattBle) {
			Log.e(TAG, "gatt is null");
			return false;
		}

		UUID servid = UUID.fromString(accService);
		BluetoothGattService gattSev = m_gattBle.getService(servid);
		if (null == gattSev) {
			Log.e(TAG, "gatt service is null");
			return false;
		}

		servid = UUID.fromString(accRead);
		BluetoothGattCharacteristic characRead = gattSev
				.getCharacteristic(servid);

		if (null == characRead || null == characRead.getDescriptors()) {
			Log.e(TAG, "characteristic read is null");
			return false;
		}

		BluetoothGattDescriptor gattDesc = null;
		// Only the first descriptor in the list is used, whatever its UUID; a characteristic with
		// no descriptors fails here.
		if (characRead.getDescriptors().size() >= 1) {
			gattDesc = characRead.getDescriptors().get(0);
		}

		if (null == gattDesc) {
			Log.e(TAG, "descriptor is null");
			return false;
		}

		m_gattBle.setCharacteristicNotification(characRead, true);
		gattDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		m_gattBle.writeDescriptor(gattDesc);
		enabled = true;

		Log.v(TAG, "Leave enableCharac");
		return enabled;
	}

	/**
	 * Requests an asynchronous read. Its result reaches onCharacteristicRead, which only logs it
	 * and sends clients no event.
	 */
	private boolean readCharacteristic(String srv, String read) {
		if (null == m_gattBle) {
			Log.e(TAG, "gatt is null");
			return false;
		}

		UUID servid = UUID.fromString(srv);
		BluetoothGattService gattSev = m_gattBle.getService(servid);
		if (null == gattSev) {
			Log.e(TAG, "gatt service is null");
			return false;
		}

		servid = UUID.fromString(read);
		BluetoothGattCharacteristic characRead = gattSev
				.getCharacteristic(servid);
		if (null == characRead) {
			Log.e(TAG, "characteristic read is null");
			return false;
		}

		characRead.setValue(new byte[] {});// 清空再读取

		m_gattBle.readCharacteristic(characRead);
		return true;
	}

	/**
	 * With a live GATT, the delayed 0x30002 makes sure closeDevice runs even if no disconnected
	 * callback comes; that callback removes the message when it does arrive. Without a GATT,
	 * cleanup runs at once through the handler.
	 */
	private void disconnBle() {
		Message msg = new Message();
		msg.what = 0x30002;
		if (null != m_gattBle) {
			hdBle.sendMessageDelayed(msg, CONNECT_TIMEOUT);
			m_gattBle.disconnect();
		} else {
			hdBle.sendMessage(msg);
		}
	}

	/**
	 * Releases the controller for the current mode, closes and forgets the GATT client, and
	 * reports state 18 to clients.
	 */
	private void closeDevice() {
		Log.v(TAG, "Enter closeDevice");
		if (2 == m_nModule) {
			if (null != m_ctrlBleData) {
				m_ctrlBleData.destory();
				m_ctrlBleData = null;
			}
		} else {
			if (null != m_ctrlBle) {
				m_ctrlBle = null;
			}
		}

		if (null != m_gattBle) {
			m_gattBle.close();
			m_gattBle = null;
		}

		m_nBleState = 18;
		callback(0x2001, m_nBleState);
		Log.v(TAG, "Leave closeDevice");
	}

	/**
	 * Binder stub handed to clients; each method delegates to the service's private helpers or to
	 * the controller for the current mode.
	 */
	public class BleServiceImpl extends IBleService.Stub {

		@Override
		public int getBleState() {
			return m_nBleState;
		}

		@Override
		public int getBleSwitch() {
			return m_nBleSwitch;
		}

		@Override
		public int connect(String strAddr) {
			return connBle(strAddr);
		}

		@Override
		public void disconnect() {
			Log.v(TAG, "Enter disconnect");
			disconnBle();
			Log.v(TAG, "Leave disconnect");
		}

		@Override
		public boolean discoverServices() {
			boolean bRet = false;

			// When discovery cannot be started, the cache is refreshed and the refresh result is
			// returned; discovery itself is not issued again within this call.
			if (null != m_gattBle) {
				bRet = m_gattBle.discoverServices();
				if (!bRet) {// 服务特征发现缓存
					bRet = refreshCache();
				}
			}

			return bRet;
		}

		@Override
		public boolean registerCallback(IBleCallback callback) {
			boolean bRet = false;

			Log.v(TAG, "registerCallback:" + callback);
			if (null != callback) {
				// Registered callbacks receive every event that callback() broadcasts.
				bRet = m_callbackBle.register(callback);
			}

			return bRet;
		}

		@Override
		public boolean unregisterCallback(IBleCallback callback) {
			Log.v(TAG, "Enter unregisterCallback");
			if (null != callback) {
				// Returns directly here, so the leave log only appears for a null callback.
				return m_callbackBle.unregister(callback);
			}
			Log.v(TAG, "Leave unregisterCallback");
			return false;
		}

		@Override
		public boolean enableCharac(String svr, String read) {
			return enableNotify(svr, read);
		}

		@Override
		public boolean readRequest(String src, String read) {
			return readCharacteristic(src, read);
		}

		@Override
		public void setMode(int mode) {
			// Applies to the controller built on the next connection, and at once to sendData,
			// getResp and cleanResp.
			m_nModule = mode;
		}

		@Override
		public boolean sendData(String src, String write, byte[] data) {
			Log.e("bletrace", "sendData:" + write + "--"
					+ ConvertUtil.bytesToHex(data));
			// The payload goes to the active controller, which resumes from onCharacteristicWrite
			// after each completed write; false only means no controller exists for the current
			// mode yet.
			if (2 == m_nModule) {
				if (null == m_ctrlBleData) {
					return false;
				}

				m_ctrlBleData.pushData(src, write, data);
			} else {
				if (null == m_ctrlBle) {
					return false;
				}

				m_ctrlBle.pushData(src, write, data);
			}

			return true;
		}

		@Override
		public byte[] getResp() {
			// Yields whatever onCharacteristicChanged last stored through setResp, or null without
			// a controller.
			if (2 == m_nModule) {
				if (null == m_ctrlBleData) {
					return null;
				}

				return m_ctrlBleData.getResp();
			} else {
				if (null == m_ctrlBle) {
					return null;
				}

				return m_ctrlBle.getResp();
			}
		}

		@Override
		public void cleanResp() {
			if (2 == m_nModule) {
				if (null == m_ctrlBleData) {
					return;
				}

				m_ctrlBleData.cleanResp();
			} else {
				if (null == m_ctrlBle) {
					return;
				}

				m_ctrlBle.cleanResp();
			}
		}
	};

	/**
	 * GATT events arrive here; each one updates the controllers or the state and is forwarded to
	 * clients through callback() with an event code.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			// Adopts the reporting client as current, so later helpers act on the GATT that
			// produced this event.
			m_gattBle = gatt;
			Log.v(TAG, "Enter onConnectionStateChange:" + newState);

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// 连接设备
				if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
					Log.e("bletrace", "bond state");
				}

				// Cancels the connect timeout, then builds the controller on this GATT and sets
				// state 22 before clients are notified.
				hdBle.removeMessages(0x30001);
				if (2 == m_nModule) {
					m_ctrlBleData = new BleDataController(m_gattBle);
				} else {
					m_ctrlBle = new BleController(m_gattBle);
				}
				m_nBleState = 22;
				callback(0x2001, m_nBleState);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Cancels the forced-close fallback from disconnBle, since this branch cleans up
				// itself; intermediate states are ignored.
				hdBle.removeMessages(0x30002);
				// 断开后清理
				closeDevice();
			}
			Log.v(TAG, "Leave onConnectionStateChange");
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			// A failed discovery is only logged, so clients get no event.
			if (status == BluetoothGatt.GATT_SUCCESS)
				callback(0x2002, null);
			else
				Log.e(TAG, "service discovery fail");

			return;
		}

		@Override
		public synchronized void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// write ok and go call
			String sUUID = characteristic.getUuid().toString();
			byte[] data = characteristic.getValue();
			Log.v(TAG, "onCharacteristicWrite:" + sUUID + "--"
					+ ConvertUtil.bytesToHex(data));

			// After each completed write the controller is told to continue, and clients then
			// learn through 0x2003 which characteristic was written.
			if (2 == m_nModule) {
				if (null != m_ctrlBleData) {
					m_ctrlBleData.continueSend();
				}
			} else {
				if (null != m_ctrlBle) {
					m_ctrlBle.continueSend();
				}

			}

			callback(0x2003, sUUID);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			// Descriptor reads are only logged.
			String sUUID = descriptor.getCharacteristic().getUuid().toString();
			Log.v(TAG, "onDescriptorRead:" + sUUID + "---"
					+ ConvertUtil.bytesToHex(descriptor.getValue()));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// 开启通知成功
			super.onDescriptorWrite(gatt, descriptor, status);

			String sUUID = descriptor.getCharacteristic().getUuid().toString();
			Log.v(TAG, "onDescriptorWrite:" + sUUID);
			// Confirms to clients the descriptor write that enableNotify requested.
			callback(0x2004, sUUID);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			// now read the char
			String sUUID = characteristic.getUuid().toString();
			byte[] data = characteristic.getValue();
			Log.v(TAG, "onCharacteristicRead:" + sUUID + "--"
					+ ConvertUtil.bytesToHex(data));
		}

		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);

			String sUUID = characteristic.getUuid().toString();
			byte[] data = characteristic.getValue();
			Log.v(TAG, "onCharacteristicChanged:" + sUUID + "--"
					+ ConvertUtil.bytesToHex(data));

			// The early returns also skip event 0x2005, so clients hear nothing about a dropped
			// zero frame.
			if (2 == m_nModule) {
				if (null != m_ctrlBleData) {
					// The zero frame is dropped only while no response is held; once one is held,
					// any frame, zeros included, replaces it.
					if (null == m_ctrlBleData.getResp()) {
						if (Arrays.equals(data, m_arrErr)) {
							return;
						}
					}

					m_ctrlBleData.setResp(data);
				}
			} else {
				if (null != m_ctrlBle) {
					if (null == m_ctrlBle.getResp()) {
						if (Arrays.equals(data, m_arrErr)) {
							return;
						}
					}

					m_ctrlBle.setResp(data);
				}
			}

			callback(0x2005, sUUID);
		}

	};

	// 通知回调
	synchronized private void callback(int type, Object obj) {
		// Sends one event to every registered client: 0x2000 switch, 0x2001 state, 0x2002 services
		// found, 0x2003 write done, 0x2004 descriptor written, 0x2005 notification. obj must be an
		// Integer for the first two and a UUID String for the rest. Synchronized because
		// RemoteCallbackList allows one broadcast at a time, and the finally block pairs
		// finishBroadcast with beginBroadcast.
		int nCount = 0;
		if (null == m_callbackBle) {
			return;
		}

		try {
			nCount = m_callbackBle.beginBroadcast();
			for (int i = 0; i < nCount; i++) {
				try {
					switch (type) {
					case 0x2001:
						m_callbackBle.getBroadcastItem(i)
								.setBleState((Integer) obj);
						break;

					case 0x2002:
						m_callbackBle.getBroadcastItem(i).onServicesDiscovered();
						break;

					case 0x2003:
						m_callbackBle.getBroadcastItem(i).onCharacteristicWrite(
								(String) obj);
						break;

					case 0x2004:
						m_callbackBle.getBroadcastItem(i).onDescriptorWrite(
								(String) obj);
						break;

					case 0x2005:
						m_callbackBle.getBroadcastItem(i).onCharacteristicChanged(
								(String) obj);
						break;

					case 0x2000:
						m_callbackBle.getBroadcastItem(i).setBleSwitch(
								(Integer) obj);
						break;

					default:
						break;
					}
				} catch (RemoteException e) {
					// A failure for one client is logged and the loop goes on to the rest.
					Log.e(TAG, "call back fail");
				}
			}
		} finally {
			m_callbackBle.finishBroadcast();
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread.
	 */
	private class BleReceiver extends BroadcastReceiver {
		private static final String TAG = "BleReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();

			Log.v(TAG, "action=" + sAction);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(sAction)) {
				// A missing extra reads as Integer.MIN_VALUE. Every change, including the
				// transitional states, is forwarded as 0x2000, but only STATE_OFF tears the
				// connection down.
				m_nBleSwitch = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						Integer.MIN_VALUE);

				callback(0x2000, m_nBleSwitch);
				if (m_nBleSwitch == BluetoothAdapter.STATE_OFF) {
					disconnBle();
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(sAction)) {
				// 状态改变的广播
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bond changes are only logged.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					Log.d(TAG, "bound none");
					break;
				case BluetoothDevice.BOND_BONDING:
					Log.d(TAG, "bonding");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.d(TAG, "bonded");
					break;
				}
			} else if (sAction.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				// 打印出配对设备
				BluetoothDevice mBluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.v(TAG, mBluetoothDevice.getAddress() + " is paring");
				// Only the device of the current GATT client is bonded and auto-confirmed;
				// requests from other devices are only logged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
						&& isCurrentDevice(mBluetoothDevice)) {// 配对过程
					mBluetoothDevice.createBond();
					mBluetoothDevice.setPairingConfirmation(true);
				}
			}

		}

	}

	private boolean isCurrentDevice(BluetoothDevice device) {
		// The local copy keeps the check consistent if closeDevice clears m_gattBle meanwhile;
		// addresses are compared case-insensitively.
		BluetoothGatt gatt = m_gattBle;
		if (null == device || null == gatt || null == gatt.getDevice()) {
			return false;
		}
		String sAddr = device.getAddress();
		return null != sAddr
				&& sAddr.equalsIgnoreCase(gatt.getDevice().getAddress());
	}

	/**
	 * Created while the service is constructed on the main thread, so these messages, and the
	 * disconnBle and closeDevice calls they trigger, run on the main looper.
	 */
	private Handler hdBle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x30001:
				// Connect timeout: stores the 18 carried in the message and abandons the attempt;
				// disconnBle then closes through the disconnected callback or its own 15-second
				// fallback.
				m_nBleConnect = (Integer) msg.obj;
				disconnBle();
				break;

			case 0x30002:
				// Reached as the fallback close from disconnBle, or right away when no GATT
				// existed.
				closeDevice();
				break;

			default:
				break;
			}
		}
	};
}
