/*
 * Connects to a device through a bound BleService and exposes power, transmit and state calls to
 * the factory interface. The constructor starts an asynchronous bind, and onServiceConnected
 * publishes the binder in ServiceManager.m_srvBle and registers the callback. After connection()
 * sets the mode and calls connect, the callback chain runs in order: state 22 starts service
 * discovery, then onServicesDiscovered enables a characteristic. onDescriptorWrite reports success
 * and enables the remaining characteristics, and onCharacteristicChanged passes incoming data to
 * BleManager. Power and transmit calls block inside ApduHelper.
 */
package cn.com.cylalix.julinklib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.com.cylalix.bleservice.BleService;
import cn.com.cylalix.bleservice.IBleCallback;
import cn.com.cylalix.bleservice.IBleService;
import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;

import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;
import com.evvonix.connectfactorylibrary.ConnectReturnImpl;

public class ConnectJulinkFactoryImpl implements ConnectFactoryImpl {
	private static  ConnectJulinkFactoryImpl m_implConnectFactory = null;
	private String m_sAddr = null;
	private ConnectReturnImpl m_cbConnect = null;
	private int m_nType = 0;
	/**
	 * Set when connection() runs before the service is bound; the saved address and callback are
	 * replayed once binding completes.
	 */
	private boolean m_bPending = false;

	/**
	 * 连接蓝牙service
	 */
	private final ServiceConnection connService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v("coolbear", "onServiceConnected");
			// Until this runs, m_srvBle is null and every ServiceManager call reports failure;
			// a connection() asked for meanwhile is made here.
			ServiceManager.m_srvBle = IBleService.Stub.asInterface(service);
			ServiceManager.registerCallback(m_callbackBle);
			if (m_bPending) {
				m_bPending = false;
				connection(null, m_sAddr, m_cbConnect);
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v("coolbear", "onServiceDisconnected");
			ServiceManager.unregisterCallback(m_callbackBle);
			ServiceManager.m_srvBle = null;
		}
	};
	
	/**
	 * 蓝牙消息回调
	 */
	private IBleCallback m_callbackBle = new  IBleCallback.Stub(){
		@Override
		public void setBleSwitch(int nPower) throws RemoteException {
		}

		// Runs only if a connection was requested. State 22 starts discovery, with one retry, and
		// reports only a failure there; success is reported later from onDescriptorWrite. Every
		// other state reports false.
		@Override
		public void setBleState(int nState) throws RemoteException {
			Log.v("coolbear", "setBleState:" + nState);
			if(m_cbConnect != null){
				if (nState == 22) {
					boolean bResult = ServiceManager.discoverServices();
					// 失败时重试一次
					if(!bResult)
						bResult = ServiceManager.discoverServices();
					if(!bResult) {
						m_cbConnect.connectResult(bResult, m_sAddr);
					}
				}
				else {
					m_cbConnect.connectResult(false, m_sAddr);
				}
			}
		}
		
		/**
		 * 搜索服务结束，查找属性
		 */
		@Override
		public void onServicesDiscovered() throws RemoteException {
			ServicePropEntity objEntity = BleManager.getInstance().enableChara();
			if(objEntity != null){
				ServiceManager.enableCharac(objEntity.getSrv(), objEntity.getRead());
			}
			else{
				Log.e("onServicesDiscovered", "prop is null");
			}
		}
		
		@Override
		public void onCharacteristicWrite(String characUUID) throws RemoteException {
		}
		
		// Success is reported only when the written descriptor belongs to the secure element's
		// read characteristic. The loop keeps calling enableChara and enabling each entity
		// returned until it returns null.
		@Override
		public void onDescriptorWrite(String charUUID) throws RemoteException {
			ServicePropEntity objEntity = null;
			if(charUUID.equals(BleManager.getInstance().getSeChara().getRead())){
				m_cbConnect.connectResult(true, m_sAddr);
			}
			while((objEntity = BleManager.getInstance().enableChara()) != null){
				ServiceManager.enableCharac(objEntity.getSrv(), objEntity.getRead());
			};
		}
		
		@Override
		public void onCharacteristicChanged(String characUUID) throws RemoteException {
			byte[] arrResp = ServiceManager.getResp();
			boolean bIsFinish = BleManager.getInstance().onDataChange(characUUID, arrResp);
			if(bIsFinish) ServiceManager.cleanResp();
		}
	};
	
	/**
	 * Binding is asynchronous, so m_srvBle stays null, and ServiceManager calls fail, until
	 * onServiceConnected runs.
	 */
	public ConnectJulinkFactoryImpl(Context ctx) {
		Intent intent = new Intent(ctx, BleService.class);
		ctx.bindService(intent, connService, Context.BIND_AUTO_CREATE);
	}

	/**
	 * ctx is used only on the first call, which creates and binds the instance.
	 */
	public static ConnectJulinkFactoryImpl getInstance(Context ctx) {
		if (m_implConnectFactory ==null) {
			m_implConnectFactory =new ConnectJulinkFactoryImpl(ctx);
		}
		return m_implConnectFactory;
	}

	@Override
	public void setType(int nModeType) {
		m_nType = nModeType;
	}

	/**
	 * A null mac reports false with a null address. m_nType 0 selects BLE type and mode 1, and any
	 * other value selects 2. The result arrives later through setBleState or onDescriptorWrite.
	 */
	@Override
	public void connection(Context context, String mac,
			ConnectReturnImpl connectReturn) {
		m_sAddr = mac;
		m_cbConnect = connectReturn;
		if(m_sAddr == null){
			m_cbConnect.connectResult(false, null);
		}else if(ServiceManager.m_srvBle == null){
			// 服务尚未绑定，绑定后再连接
			m_bPending = true;
		}
		else{
			if(m_nType == 0){
				BleManager.getInstance().setBleType(1);
				ServiceManager.setMode(1);
			}
			else{
				BleManager.getInstance().setBleType(2);
				ServiceManager.setMode(2);
			}
			ServiceManager.connect(mac);
		}
	}

	@Override
	public Object closeConnection() {
		// Returns a Boolean that is true when the remote disconnect call did not throw.
		return ServiceManager.disconnect();
	}

	@Override
	public byte[] transmit(byte[] bytes) {
		// Blocks for up to about five seconds waiting for the card's reply, and returns null on
		// timeout or send failure.
		return ApduHelper.getInstance().sendSeData(bytes);
	}

	@Override
	public Object ledShow() {
		return null;
	}

	@Override
	public Object shake() {
		return null;
	}

	@Override
	public Object powerOff() {
		return ApduHelper.getInstance().closeCard();
	}

	@Override
	public Object powerOn() {
		return ApduHelper.getInstance().openCard();
	}

	@Override
	public Object openCommunication() {
		return null;
	}

	@Override
	public Object closeCommunication() {
		return null;
	}

	@Override
	public int getElectricQuantity() {
		return 0;
	}

	@Override
	public Object getConnectState() {
		// True only when the service reports state code 22, the same code sendSeData requires
		// before it writes.
		if(ServiceManager.getBleState() == 22)
			return true;
		return false;
	}
}
