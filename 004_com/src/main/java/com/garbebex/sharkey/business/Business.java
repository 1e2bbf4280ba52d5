package com.garbebex.sharkey.business;

import android.content.Context;
import android.os.RemoteException;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.garbebex.sharkey.aidl.ClientAIDLBinder;
import com.garbebex.sharkey.aidl.ServerAIDL;
import com.garbebex.sharkey.aidl.SharkeyAidlHelper;
import com.garbebex.sharkey.channel.AutoOpenClose;
import com.garbebex.sharkey.channel.BLEChannelImpl;
import com.garbebex.sharkey.channel.exception.ChannelBusyException;
import com.garbebex.sharkey.channel.exception.IllegalBLEStateException;

import java.util.Map;

/**
 * Business层类<br>
 * 是所有上层业务的基类，用来提供接口给应用层使用
 */
public class Business {
	private Context context;
	
	private static Business business;
	private static SharkeyAidlHelper sharkeyAidlHelper;
	private static BLEChannelImpl bleChannelImpl;
	private static IccBusinessLingnantongImpl businessWuHanImpl;
	private Business(){}
	private Business(Context context) {
		this.context = context;
	}
	
	/**
	 * Lazy singleton. The context is stored only on the first successful call, or the first one
	 * after serviceStop. Later calls return the existing instance and ignore their argument.
	 */
	public static synchronized Business getIns(Context context){
		if(null == business){
			// 初始化sharykeyAidl辅助类
			sharkeyAidlHelper = SharkeyAidlHelper.getIns(context);
			// 通过辅助类，初始化MService
			sharkeyAidlHelper.initService();
			
			// 获取Service接口
			ServerAIDL servAIDL = sharkeyAidlHelper.getServService();
			// 获取client回调接口对象
			ClientAIDLBinder clientAIDL  = sharkeyAidlHelper.getClientAIDL();
			// The channel needs the service and callback objects, which exist only after
			// initService, so this must follow it.
			bleChannelImpl = new BLEChannelImpl(servAIDL,clientAIDL);
			
			businessWuHanImpl = new IccBusinessLingnantongImpl(bleChannelImpl);
			
			// Set only once the service is bound, so a failed initService leaves no instance
			// behind and the next call binds again.
			business = new Business(context);
		}	
		return business;
	}

	/**
	 * 执行自动的打开关闭通道
	 * @param aoc
	 * @return
	 * @throws ChannelBusyException
	 */
	public <T> T autoOpenClose(AutoOpenClose<T> aoc) throws ChannelBusyException,IllegalBLEStateException,Exception{
		// Like the static queries below, this needs getIns to have run since the last serviceStop,
		// because serviceStop sets the static fields to null.
		return bleChannelImpl.autoOpenClose(aoc);
	}
	
	/**
	 * 判断当前加密芯片的通道状态
	 * @return
	 */
	public boolean isChannelOpen(){
		boolean isChannelOpen = false;
		try {
			// A RemoteException, or a service that has disconnected, yields false, the same value
			// as a closed channel.
			ServerAIDL servAIDL = sharkeyAidlHelper.getServService();
			if (servAIDL != null) {
				isChannelOpen = servAIDL.queryChannelState();
			}
		} catch (RemoteException e) {
			LNTReData.LntLog("isChannelOpen exp!",e + "");
			LNTReData.LntLog("isChannelOpen exp!",e + "");
		}
		return isChannelOpen;
	}

	/**
	 * 切换到快速通道
	 */
	public boolean toFastChannel() throws Exception {
		// Unlike turnToFastChannel below, failures propagate here as exceptions instead of
		// becoming false.
		return bleChannelImpl.turnToFastChannel();
	}
	
	
	/**
	 * 余额查询(武汉通协议，走通道直接查询；只提供分)
	 * 查询结果以"分"作为单位（即该接口最小显示单位是分）
	 * @return 以分作为单位
	 */
	public static String getLeftAmount(){
		return businessWuHanImpl.getBalanceFen();
	}
	
	/**
	 * 余额查询(武汉通协议，走通道直接查询，提供分和元)
	 * 查询结果以"元"作为单位（即该接口最小显示单位是分）
	 * @return
	 * 		 以元作为单位
	 */
	public static String getWuhanWalletBalance(){
		return businessWuHanImpl.getBalance();
	}
	
	/**
	 * 查询当前蓝牙设备电量信息
	 * @return 返回当前设备的电量信息，单位为百分比
	 * 异常返回-1
	 */
	public static int getElectricQuantity(){
		try {
			return bleChannelImpl.queryElectric();
		} catch (Exception e) {
			// -1 covers both thrown errors and the channel's own -1 for a failed response.
			return -1;
		}
	}


	// 停止服务
	public void serviceStop(){
		LNTReData.LntLog("","business releaseService");
		// 释放service
		sharkeyAidlHelper.releaseService();
		sharkeyAidlHelper = null;
		bleChannelImpl = null;
		LNTReData.LntLog("","db close");
		businessWuHanImpl = null;
		LNTReData.LntLog("","set business null!");
		// This is cleared last, so the next getIns rebuilds the helper, channel and business
		// objects from scratch.
		business = null;
	}
	


	
	/**
	 * 卡片apdu指令传送
	 * @param data 命令
	 * @return data
	 */
	public byte[] transmit(byte[] data) {
		try {
			return bleChannelImpl.transmit(data);
		} catch (RemoteException e) {
		} catch (InterruptedException e) {
			
		} catch (ChannelBusyException e) {
		}
		// null means either a caught exception or a failed response from the channel, and callers
		// cannot tell which.
		return null;
	}

	/**
	 * 切换到快速通道
	 */
	public boolean turnToFastChannel() {
		try {
			return bleChannelImpl.turnToFastChannel();
		} catch (RemoteException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		} catch (ChannelBusyException e) {
			return false;
		}
	}

	/**
	 * 开通道
	 */
	public boolean open() {
		try {
			return bleChannelImpl.open();
		} catch (RemoteException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		} catch (ChannelBusyException e) {
			return false;
		}
	}

	/**
	 * 关通道
	 */
	public boolean close() {
		try {
			return bleChannelImpl.close();
		} catch (RemoteException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		} catch (ChannelBusyException e) {
			return false;
		}
	}

	/**
	 * 获取蓝牙连接状态
	 * @return
	 */
	public boolean bleState(){
		return bleChannelImpl.queryBleState();
	}

	/**
	 * 获取注册时写入的设备信息
	 * @return
	 */
	public Map getDeviceInformation(){
		// 获取设备信息
		Map conMap = null;
		try {
			conMap = bleChannelImpl.getDeviceInformation();
		} catch (RemoteException e) {
		}
		return conMap;
	}
}
