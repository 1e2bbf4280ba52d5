/*
 * Binds this app to a remote service in another package, registers the shared ClientAIDLBinder
 * with it as the callback target, and exposes the resulting ServerAIDL proxy. initService blocks
 * the calling thread for up to ten seconds until onServiceConnected signals connLockObject, and
 * throws if the proxy or the binder is still missing. releaseService unbinds, stops the service
 * and drops the singleton, so the next getIns builds a fresh helper.
 */
package com.garbebex.sharkey.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.evvonix.rechargelibrary.util.LNTReData;

public class SharkeyAidlHelper {

	private Context context;
	private ServerAIDL service;
	private ClientAIDLBinder clientAIDL;

	public SharkeyAidlHelper(Context aContext) {
		this.context = aContext;
	}

	private static SharkeyAidlHelper instance;

	/**
	 * The context from the first call is kept until releaseService clears the instance; contexts
	 * passed to later calls are ignored.
	 */
	public static synchronized SharkeyAidlHelper getIns(Context context) {
		if (instance == null) {
			instance = new SharkeyAidlHelper(context);
		}
		return instance;
	}

	private ServerAIDLConnection connection;

	class ServerAIDLConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The signal is sent only after InitialServerInfor returns. On a RemoteException the
			// error is logged and no signal goes out, so initService waits out its full timeout.
			SharkeyAidlHelper.this.service = ServerAIDL.Stub
					.asInterface(service);
			LNTReData.LntLog("", "ServerAIDLConnection connected!");

			try {
				LNTReData.LntLog("", "set ClientAIDLBinder");
				clientAIDL = ClientAIDLBinder.getSingleIns();
				SharkeyAidlHelper.this.service
						.InitialServerInfor(clientAIDL);
				serviceConnSucc();
			} catch (RemoteException e) {
				LNTReData.LntLog("ServerAIDLConnection  InitialServerInfor exp!", e
						+ "");

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the proxy is cleared; clientAIDL and connection stay set.
			SharkeyAidlHelper.this.service = null;
			LNTReData.LntLog("", "ServerAIDLConnection disconnected!");
		}

	}

	public ClientAIDLBinder getClientAIDL() {
		return clientAIDL;
	}

	public ServerAIDL getServService() {
		return service;
	}

	/**
	 * Monitor shared by the wait in initService and the notifyAll in serviceConnSucc.
	 */
	private Object connLockObject = new Object();

	private void serviceConnSucc() {
		synchronized (connLockObject) {
			connLockObject.notifyAll();
		}
	}

	public void initService() {
		LNTReData.LntLog("", "initService");
		connection = new ServerAIDLConnection();
		// The watch app's package makes the intent explicit, as binding a service requires.
		Intent i = new Intent("com.garbebex.sharkey.aidl.LINGNANTONG");
		i.setPackage("com.garbebex.sharkeyII");
		i.putExtra("packageName", "lingnantong");
		boolean ret = context.bindService(i, connection,
				Context.BIND_AUTO_CREATE);
		LNTReData.LntLog("initServicev bind res:{}", ret + "");
		// wait up to 10 s for onServiceConnected to signal
		synchronized (connLockObject) {
			try {
				connLockObject.wait(10 * 1000);
			} catch (InterruptedException e) {
				LNTReData.LntLog("initServicev ServerAIDL error!", e + "");
			}
		}

		// The fields are checked, not the wake-up itself. So a connection that signalled before
		// the wait began still counts, after the full timeout. Otherwise the binding is released
		// and this throws IllegalStateException.
		if (service != null && clientAIDL != null) {
			LNTReData.LntLog("", "initServicev ServerAIDL SUCC!");
		} else {
			LNTReData.LntLog("", "initServicev ServerAIDL fail!");
			context.unbindService(connection);
			throw new IllegalStateException(
					"onServiceConnected not exec or init error!");
		}

	}

	public void releaseService() {
		LNTReData.LntLog("", "releaseService");
		context.unbindService(connection);
		Intent i = new Intent("com.garbebex.sharkey.aidl.LINGNANTONG");
		i.setPackage("com.garbebex.sharkeyII");
		// stopService gets the same explicit intent that was used to bind, sent after the binding
		// is released.
		context.stopService(i);
		service = null;
		connection = null;
		instance = null;
	}

}
