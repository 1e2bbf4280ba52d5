/*
 * Runs commands on the card chip over Bluetooth through a bound service, turning the service's
 * asynchronous replies into blocking calls. open, close, transmit, turnToFastChannel and
 * queryElectric each lock the monitor taken from the client binder, clear the binder's stored
 * result, and make one service call. They then wait with a timeout and read whatever result is
 * stored; an id still equal to INIT_ID means no reply arrived. autoOpenClose checks Bluetooth,
 * opens the channel, runs the caller's command, and attempts to close afterwards.
 */
package com.garbebex.sharkey.channel;

import android.os.RemoteException;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.garbebex.sharkey.aidl.ClientAIDL;
import com.garbebex.sharkey.aidl.ClientAIDLBinder;
import com.garbebex.sharkey.aidl.ServerAIDL;
import com.garbebex.sharkey.channel.exception.ChannelBusyException;
import com.garbebex.sharkey.channel.exception.IllegalBLEStateException;
import com.garbebex.sharkey.channel.exception.OpenChannelTimeOutException;
import com.garbebex.sharkey.channel.interf.IIccChannel;
import com.garbebex.sharkey.utils.HexSupport;
import com.garbebex.sharkey.utils.SharykeyConstants;

import java.util.Map;

/**
 * 蓝牙方式建立的通道，执行apdu指令
 *
 */
public class BLEChannelImpl implements IIccChannel{
	/**
	 * 服务端接口
	 */
	private ServerAIDL serverAIDL;
	
	/**
	 * 客户端回调接口
	 * 发送数据后，串口返回的数据会在回调接口回调
	 */
	private ClientAIDLBinder clientAIDL;
	
	/**
	 * 等待命令执行的互斥量
	 */
	private Object clientMute;
	
	/**
	 * 标识当前是否为快速通道
	 */
	private boolean isFastChannel = false;
	
	public BLEChannelImpl(ServerAIDL serverAIDL, ClientAIDLBinder clientAIDL){

		this.serverAIDL = serverAIDL;
		this.clientAIDL = clientAIDL;
		// The monitor is the binder's own object, so the waits here and the binder's stored result
		// share one lock; it is fixed at construction.
		this.clientMute = clientAIDL.getMute();
	}
	
	/**
	 * 自动打开关闭通道，执行传入的命令
	 * @param aoc 传入的命令对象
	 * @return 命令返回结果
	 * @throws ChannelBusyException 通道忙
	 * @throws IllegalBLEStateException 
	 * @throws OpenChannelTimeOutException 
	 */
	public <T> T autoOpenClose(AutoOpenClose<T> aoc) throws ChannelBusyException,IllegalBLEStateException,OpenChannelTimeOutException,Exception{
		// 查询bleState状态
		try {
			// A false state throws inside this try, so it is caught below and rethrown as a new
			// IllegalBLEStateException. A RemoteException from the query ends the same way.
			boolean bleState =  serverAIDL.queryBluetoothState();
			if(!bleState)
				throw new IllegalBLEStateException("autoOpenClose bleState: "+"false!");
		} catch (Exception e) {
			LNTReData.LntLog("autoOpenClose queryBluetoothState error!",e + "");
			LNTReData.LntLog("autoOpenClose queryBluetoothState error!",e + "");
			throw new IllegalBLEStateException("autoOpenClose IllegalBLEStateException:"+e.getMessage());
		}
		try {
			// 打开通道
			boolean openRes = open();
			
			// A false open result, including a timeout with no reply, becomes
			// OpenChannelTimeOutException; close still runs in finally.
			if(!openRes){
				LNTReData.LntLog("", "open channel error!");
				throw new OpenChannelTimeOutException("autoOpenClose OpenChannelTimeOutException: " +"openChannel return state false");
			}
			// 执行命令，返回前在finally中关闭通道
			return aoc.execute();
		} catch (Exception e) {
			throw e;
		} finally {
			// Close runs after both success and failure. An exception thrown here replaces
			// whatever execute threw or returned, while a false close result is only logged.
			try {
				// 关闭通道
				boolean closeRes = close();
				if(!closeRes){
					LNTReData.LntLog("", "close channel error!");
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	// 获取蓝牙连接状态
	public boolean queryBleState(){
		boolean bleState=false;
		try {
			bleState = serverAIDL.queryBluetoothState();
		} catch (RemoteException e) {
		}
		return bleState;
	}

	/**
	 * 打开通道，通道可能已经打开，也可能没有打开，为了能够执行后续命令，保证通道状态是打开的
	 * @throws ChannelBusyException
	 * @throws InterruptedException
	 * @throws RemoteException
	 */
	@Override
	public boolean open() throws RemoteException,
			InterruptedException, ChannelBusyException {
		LNTReData.LntLog("","open begin...");
		// An already open channel returns true at once, without taking the monitor or waiting.
		if(serverAIDL.queryChannelState()){
			return true;
		}else{
			synchronized (clientMute) {
				// Clearing first means a result left by an earlier call is not read as this call's
				// reply.
				clientAIDL.clearRes();
				// 调用service打开通道
				int id = serverAIDL.openChannel();
				LNTReData.LntLog("open..., return id: {}",id + "");
				// A CHANNEL_BUSY id means the service refused the request, so no reply is awaited.
				if (id == SharykeyConstants.CHANNEL_BUSY) {
					LNTReData.LntLog("","channel is not available");
					throw new ChannelBusyException("open channel fail!");
				}

				// 等待加密芯片返回结果
				clientMute.wait(SharykeyConstants.CHANNEL_OPEN_WAIT_TIME);
				
				// 服务端收到指令返回数据，存储在clientAIDLBinder的clientRes里，服务端设置
				ClientAIDLBinder.ClientRes res = clientAIDL.getRes();

				// wait returns alike on notify or on timeout, so only the id tells whether a reply
				// was stored.
				if (ClientAIDLBinder.ClientRes.INIT_ID == res.getId()) {
					return false;
				} else {
					// 打开通道状态
					return res.getState();
				}
			}
		}
	}

	/**
	 * 关闭通道，通道可能已经关闭，也可能没有关闭，为了能够释放资源进入省电模式，保证通道状态是关闭的
	 * @throws ChannelBusyException
	 * @throws InterruptedException
	 * @throws RemoteException
	 */
	@Override
	public boolean close() throws RemoteException,
			InterruptedException, ChannelBusyException {
		LNTReData.LntLog("","close begin...");
		// A channel that is already closed counts as success without contacting the device.
		if (!serverAIDL.queryChannelState()) {
			return true;
		} else {
			synchronized (clientMute) {
				// 清空clientRes
				clientAIDL.clearRes();
				// Server类中closeChannel()方法向串口发指令
				int id = serverAIDL.closeChannel();
				LNTReData.LntLog("close, return id: {}",id + "");
				if (id == SharykeyConstants.CHANNEL_BUSY) {
					LNTReData.LntLog("","close... channel is not available");
					throw new ChannelBusyException("close channel fail!");
				}
				
				// 等待回调
				clientMute.wait(30 * 1000);

				// Read after a wait of at most thirty seconds; the timeout here is a literal,
				// unlike open's constant.
				ClientAIDLBinder.ClientRes res = clientAIDL.getRes();

				// 判断回调返回的结果中的错误id是否为-4096
				if (ClientAIDLBinder.ClientRes.INIT_ID == res.getId()) { 
					return false;
				} else {
					// 返回 clientRes中关闭通道的状态
					return res.getState();
				}
			}
		}
	}

	/**
	 * 向串口发送一段apdu命令数据
	 * @param data 需要发送执行的命令
	 * @return 命令的返回结果
	 * @throws ChannelBusyException
	 * @throws InterruptedException
	 * @throws RemoteException 
	 */
	@Override
	public byte[] transmit(byte[] data) throws RemoteException,
			InterruptedException, ChannelBusyException {
		LNTReData.LntLog("","transmit begin...");
		// The request, the wait and the result read share one lock on the binder's monitor, which
		// wait releases while blocked.
		synchronized (clientMute) {
			LNTReData.LntLog("","111111111 transmit send: " + HexSupport.toHexFromBytes(data));
			// 初始化返回的RES
			clientAIDL.clearRes();
			// 调用service给硬件设备发送apdu指令，数据包类型为8
			int id = serverAIDL.sendTransactionData(8, data);
			LNTReData.LntLog("sendTransactionData, return id: {}",id + "");
			
			/* 获取状态 */
			if (SharykeyConstants.CHANNEL_BUSY == id) {
				LNTReData.LntLog("","channel is not available");
				throw new ChannelBusyException("transmit fail!");
			}
			
			// 等待串口响应回到clientRes中
			clientMute.wait(SharykeyConstants.CHANNEL_APDU_WAIT_TIME);
			
			// 获取res错误id，再根据clientRes获取发送的apdu指令返回的数据（9000之类）
			ClientAIDLBinder.ClientRes res = clientAIDL.getRes();
			// Null covers three cases: no reply within CHANNEL_APDU_WAIT_TIME, a reply with false
			// state, or a reply with no data.
			if (ClientAIDLBinder.ClientRes.INIT_ID == res.getId()) {
				return null;
			} else {
				if(!res.getState()){
					return null;
				}
				
				byte[] resData = res.getResponseData();
				
				if (resData == null || resData.length == 0) {
					LNTReData.LntLog("","transmit receive null");
					return null;
				}
				LNTReData.LntLog("22222222 transmit receive：",HexSupport.toHexFromBytes(res.getResponseData()));
				return res.getResponseData();
			}
		}
	}
	

	/**
	 * 切换到快速通道
	 * @throws RemoteException 
	 * @throws ChannelBusyException 
	 * @throws InterruptedException 
	 */
	@Override
	public boolean turnToFastChannel() throws RemoteException, InterruptedException, ChannelBusyException {
		LNTReData.LntLog("turnToFast begin...", "");
		synchronized (clientMute) {
			// 清空res
			clientAIDL.clearRes();
			// Inter_third(ipc:aidl)接口，调用Service类
			serverAIDL.OnStartRecharge();
			// 等待
			clientMute.wait(10 * 1000);
			// 取出client缓存的内容
			ClientAIDLBinder.ClientRes res=clientAIDL.getRes();

			// No INIT_ID check is made here; the stored state alone decides, after a wait of at
			// most ten seconds.
			if(res.getState()){
				LNTReData.LntLog("turnToFast success", "");
				return true;
			}else{
				LNTReData.LntLog("turnToFast fail", "");
				return false;
			}


		}
	}


	/**
	 * 查询当前加密芯片电量
	 * @return 返回加密芯片当前电量，结果为百分数
	 * @throws Exception
	 */
	@Override
	public int queryElectric() throws Exception{
		LNTReData.LntLog("queryElectric begin...", "");
		synchronized (clientMute) {
			// 清空res
			clientAIDL.clearRes();
			// 调用查询电量接口
			serverAIDL.queryElectricQuantity();
			// 等待
			clientMute.wait(10 * 1000);
			// 取出client缓存的内容(set方法存的内容，最后一部分)
			ClientAIDLBinder.ClientRes res=clientAIDL.getRes();

			// No reply within ten seconds gives -1. Otherwise the stored object's text is parsed
			// as an int, and a non-numeric value throws NumberFormatException to the caller.
			if (ClientAIDLBinder.ClientRes.INIT_ID == res.getId()) {
				LNTReData.LntLog("queryElectric error", "");
				return -1;
			}
			int ele = Integer.parseInt(String.valueOf(res.getObj()));
			LNTReData.LntLog("queryElectric return :", ele + "");

			return ele;
		}
	}

	// 获取设备信息
	public Map getDeviceInformation() throws RemoteException {
		return serverAIDL.getDeviceInformation();
	}



	public ServerAIDL getServerAIDL() {
		return serverAIDL;
	}

	public void setServerAIDL(ServerAIDL serverAIDL) {
		this.serverAIDL = serverAIDL;
	}

	public ClientAIDL getClientAIDL() {
		return clientAIDL;
	}

	/**
	 * clientMute is not refreshed here, so it remains the monitor taken from the constructor's
	 * binder.
	 */
	public void setClientAIDL(ClientAIDLBinder clientAIDL) {
		this.clientAIDL = clientAIDL;
	}
}
