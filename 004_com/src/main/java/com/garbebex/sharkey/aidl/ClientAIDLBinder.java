/*
 * Receives callbacks from a bound remote service and hands their results to waiting threads. One
 * process-wide instance writes each callback's id, state, data or value into a single shared
 * ClientRes while holding the mute lock, then calls notifyAll. A thread waiting on getMute wakes
 * and can then read getRes. Each callback overwrites what the one before it wrote, and clearRes
 * resets the record to INIT_ID, false and null.
 */
package com.garbebex.sharkey.aidl;

import android.os.RemoteException;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.garbebex.sharkey.utils.HexSupport;
import com.garbebex.sharkey.utils.SharykeyConstants;

public class ClientAIDLBinder extends ClientAIDL.Stub {

	/**
	 * Monitor that guards clientRes. Every writer holds it, because notifyAll throws
	 * IllegalMonitorStateException when the lock isn't owned.
	 */
	private Object mute = new Object();

	private ClientRes clientRes = new ClientRes();

	private static ClientAIDLBinder clientAIDLBinder = new ClientAIDLBinder();

	private ClientAIDLBinder() {

	}

	public static ClientAIDLBinder getSingleIns() {
		return clientAIDLBinder;
	}

	public Object getMute() {
		return mute;
	}

	public void clearRes() {
		clientRes.setId(ClientRes.INIT_ID);
		clientRes.setState(false);
		clientRes.setResponseData(null);
	}

	public ClientRes getRes() {
		return clientRes;
	}

	@Override
	public void onDeviceStateUpdate(boolean state) throws RemoteException {
		// A false state is neither logged nor stored, and it wakes no waiter.
		if (state == true) {
			LNTReData.LntLog("onDeviceStateUpdate state:", state + "");
			if (mute != null) {
				synchronized (mute) {
					clientRes.setState(state);
					mute.notifyAll();
				}
			}

		}
	}

	@Override
	public void OnDeviceInformationReady(boolean state) throws RemoteException {

	}

	@Override
	public void onTransactionDataResponse(int id, byte[] data,
			boolean responseState) throws RemoteException {
		LNTReData.LntLog("客户端接收到服务端的数据:",
				data.length + ",id:" + id + ","
						+ "responseState:"
						+ responseState);
		LNTReData.LntLog("receive data：", HexSupport.toHexFromBytes(data) + "");
		if (mute != null) {
			synchronized (mute) {
				// Id, data and state are set together inside the lock, so a woken waiter reads all
				// three from the same response.
				clientRes.setId(id);
				clientRes.setResponseData(data);
				clientRes.setState(responseState);
				mute.notifyAll();
			}
		}
	}

	@Override
	public void OnOpenChannelState(int id, boolean state)
			throws RemoteException {
		LNTReData.LntLog("", "OnOpenChannelState");
		LNTReData.LntLog("", "OnOpenChannelState, id:{}, state:{}" + id
				+ state);
		if (mute != null) {
			synchronized (mute) {
				clientRes.setId(id);
				clientRes.setState(state);
				mute.notifyAll();
			}
		}
	}

	@Override
	public void OnCloseChannelState(int id, boolean state)
			throws RemoteException {
		LNTReData.LntLog("", "OnCloseChannelState");
		LNTReData.LntLog("", "OnCloseChannelState, id:{}, state:{}" + id
				+ state);
		if (mute != null) {
			synchronized (mute) {
				clientRes.setId(id);
				clientRes.setState(state);
				mute.notifyAll();
			}
		}
	}

	@Override
	public void OnReceiveElectricQuantity(int electricQuantity)
			throws RemoteException {
		LNTReData.LntLog("OnReceiveElectricQuantity, electricQuantity:{}", ""
				+ electricQuantity);
		if (mute != null) {
			synchronized (mute) {
				// The id is set to a fixed constant and the level goes in obj; state and
				// responseData keep their earlier values.
				clientRes.setId(SharykeyConstants.QUERY_ELECTRIC_RESPONSED);
				clientRes.setObj(electricQuantity);
				mute.notifyAll();
			}
		}

	}

	public class ClientRes {
		private int id;
		private boolean state;

		private byte[] responseData;

		private Object obj;

		/**
		 * -1 << 12 is -4096, the id that clearRes puts back.
		 */
		public static final int INIT_ID = -1 << 12;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public boolean getState() {
			return state;
		}

		public void setState(boolean state) {
			this.state = state;
		}

		public byte[] getResponseData() {
			return responseData;
		}

		public void setResponseData(byte[] responseData) {
			this.responseData = responseData;
		}

		public Object getObj() {
			return obj;
		}

		public void setObj(Object obj) {
			this.obj = obj;
		}
	}

}
