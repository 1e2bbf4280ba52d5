/*
 * Static wrapper around the remote IBleService held in m_srvBle, which ConnectJulinkFactoryImpl's
 * ServiceConnection sets on bind and clears on disconnect. Each method is synchronized on the
 * class, so calls from the card, callback and caller threads are serialized. When the service is
 * unbound, most methods return a default without calling it: false, or 18 for the methods that
 * return an int. A RemoteException is printed, and the default or the value assigned before the
 * failure is returned.
 */
package cn.com.cylalix.julinklib;

import android.os.RemoteException;

import cn.com.cylalix.bleservice.IBleCallback;
import cn.com.cylalix.bleservice.IBleService;
import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;

public class ServiceManager {
	private static final String TAG = "BleManager";
	public static IBleService m_srvBle = null;
	
	/**
	 * 注册回调
	 * @return true-success false-error
	 */
	public static synchronized boolean registerCallback(IBleCallback objCallback){
		boolean bResult = false;
		if (m_srvBle == null)
			return bResult;
        try {
			bResult = m_srvBle.registerCallback(objCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return bResult;
	}

	/**
	 * 反注册回调
	 * @return true-success false-error
	 */
	public static synchronized boolean unregisterCallback(IBleCallback objCallback){
		boolean bResult = false;
		if (m_srvBle == null)
			return bResult;
		try {
			bResult = m_srvBle.unregisterCallback(objCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return bResult;
	}
	
    /**
	 * 获取蓝牙当前连接状态
	 * @return  状态码
	 */
	public static synchronized int getBleState(){
		int nState = 18;
		if (m_srvBle == null)
			return nState;
        try {
			nState = m_srvBle.getBleState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return nState;
    }
    
    /**
	 * 设备连接
	 * @return 结果码
	 */
	public static synchronized int connect(String strMac){
		int nConn = 18;
		if (m_srvBle == null)
			return nConn;
		try {
			nConn = m_srvBle.connect(strMac);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return nConn;
	}
    
    /**
     * 设置协议类型
     */
    public static synchronized boolean setMode(int nType){
    	boolean bResult = false;
    	if (m_srvBle == null)
    		return bResult;
    	try {
			m_srvBle.setMode(nType);
			bResult = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	return bResult;
    }
    
    /**
	 * 设备断开连接
	 */
	public static synchronized boolean disconnect(){
		boolean bResult = false;
		if (m_srvBle == null)
			return bResult;
		try {
			m_srvBle.disconnect();
			bResult = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return bResult;
	}
	
	/**
	 * 发现服务
	 * @return 结果码
	 */
	public static synchronized boolean discoverServices(){
		boolean bResult = false;
		if (m_srvBle == null)
			return bResult;
		try {
			bResult = m_srvBle.discoverServices();
		} catch (RemoteException e) {
			bResult = false;
		}
		return bResult;
	}
	
    /**
	 * 启用属性
	 * @return 结果码
	 */
	public static synchronized boolean enableCharac(String strSrv, String strChar){
		boolean bResult = false;
		if (m_srvBle == null)
			return bResult;
		try {
			bResult = m_srvBle.enableCharac(strSrv, strChar);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return bResult;
	}
    
    /**
     * 发送数据
     */
	public static synchronized boolean sendSeData(byte[] buffData){
		boolean bResp = false;
		if (buffData == null || m_srvBle == null)
			return bResp;
		if(getBleState() != 22)
			return bResp;
		try {
			ServicePropEntity objProp = BleManager.getInstance().getSeChara();
	        bResp = m_srvBle.sendData(objProp.getSrv(), objProp.getWri(), buffData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
        return bResp;
	}

    /**
     * 获取回复信息
     */
	public static synchronized byte[] getResp(){
		byte[] arrResp = null;
		try {
			arrResp = m_srvBle.getResp();
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
        return arrResp;
	}

	/**
	 * 清除回复信息
	 */
	public static synchronized void cleanResp(){
		try {
			m_srvBle.cleanResp();
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
