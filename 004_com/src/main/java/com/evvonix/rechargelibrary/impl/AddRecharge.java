/*
 * Runs one card top-up against the server over one of five card links picked by typeCode: a BLE
 * band driven through PowerUtil (200), the phone's NFC reader (201), a watch driven through
 * Business and WatchUtil (202), OMAUtil (203), and a link opened through ConnectBLEFactoryImpl
 * (204). addRecharge builds the dialogs and opens the link. Several paths first read a card number
 * and pass it to showAddOrderId, which starts the request chain only when it matches the order.
 * After that, each step arrives as a Message on the inner handler: a server reply carries card
 * commands, their replies are logged in LNTReData.tc_log, and the next request (APPLogin,
 * CPULoadInit, CPULoad, CPULoadSubmit) is built from that log. Steps share state through static
 * LNTReData fields and through tc_byte, commandIndex and message_type.
 */
package com.evvonix.rechargelibrary.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.paycloud.quinticble.QuinticCallback;
import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticException;

import com.example.android.bluetoothlegatt.ConnectBLEFactoryImpl;
import com.example.android.bluetoothlegatt.utils.ServiceUtils;
import com.evvonix.connectfactorylibrary.ConnectReturnImpl;
import com.evvonix.rechargelibrary.RechargeActivity;
import com.evvonix.rechargelibrary.entity.Recharge;
import com.evvonix.rechargelibrary.entity.RechargeInit;
import com.evvonix.rechargelibrary.http.LNTReHttpClient;
import com.evvonix.rechargelibrary.util.ConnectImplUtil;
import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.DialogWait;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;
import com.evvonix.rechargelibrary.util.NFCUtil;
import com.evvonix.rechargelibrary.util.OMAUtil;
import com.evvonix.rechargelibrary.util.PayControl;
import com.evvonix.rechargelibrary.util.PowerUtil;
import com.evvonix.rechargelibrary.util.ToastUtil;
import com.evvonix.rechargelibrary.util.WatchUtil;
import com.evvonix.rechargelibrary.view.DialogCollections;
import com.evvonix.rechargelibrary.view.DialogListener;
import com.evvonix.rechargelibrary.view.DialogOpenNfc;
import com.evvonix.rechargelibrary.view.DialogView;
import com.evvonix.rechargelibrary.view.DialogWaitNfc;
import com.garbebex.sharkey.business.Business;

/**
 * One instance holds the state of a single top-up run. addRecharge must run before the flow and
 * dialog methods, because it creates the dialogs, the HTTP client and the query commands they use.
 */
public class AddRecharge implements CloseCallbackInterface {
	Activity activity;
	private Context context;
	private int typeCode;
	private DialogWaitNfc mDialogWaitNfc;
	private DialogWait mDialogWait;
	//提示窗口
	private DialogCollections mDialogShConnect;
	private DialogOpenNfc mDialogOpenNfc; 
	
	private Handler mHandler;
	
	private String username;
	
	private NFCUtil mNfcUtil;
	private PendingIntent mPendingIntent;
	private NfcAdapter mNfcAdapter;
	
	/**
	 * Card commands for the current step, one row per command, rebuilt from every server reply by
	 * tore2byte; its length tells the chained sends when the batch is done.
	 */
	byte[][] tc_byte;
	private int commandIndex = 1;
	/**
	 * Names the step whose commands are in flight: recharge_init_business, recharge_init,
	 * recharge_business or query_cardid. TRANSMISSION_SUCCESS and message 304 read it to choose
	 * the next server request.
	 */
	private String message_type = ""; 
	
	
	/**
	 * Band address saved under key mac in the recharge_mac preferences; empty means none is saved,
	 * so findDevice scans for any device and asks the user to confirm that the band lit up.
	 */
	private String MAC;

	
	private DialogView mDialogView;
	
	/** 网络请求 */
	private LNTReHttpClient mLNTReHttpClient;
	
	private boolean isNext = true;
	
	/** 是否已打开手环APP */
	private boolean isOpenWatchApp = false;
	
	public void addRecharge(Activity activity, Context context, Handler mHandler, int typeCode, String username){
		this.activity = activity;
		this.context = context;
		this.typeCode = typeCode;
		this.mHandler = mHandler;
		mLNTReHttpClient = new LNTReHttpClient();
		// getIdentifier looks the animation up by name in the host app's package, so the host must
		// ship a resource with that name.
		mDialogWaitNfc=new DialogWaitNfc(context, context.getResources().getIdentifier("lntsdk_loading_blue", "anim", context.getPackageName()),"正在充值");
		mDialogWait=new DialogWait(context);
	
		//提示窗口
		mDialogShConnect = new DialogCollections(context);
		//开启NFC窗口
		mDialogOpenNfc = new DialogOpenNfc(context);
		// 提示请将卡片放在感应区窗口
		mDialogView = new DialogView(context,context.getResources().getIdentifier("lntsdk_please","drawable", context.getPackageName()), "请把卡片放在感应区");
		mNfcUtil = new NFCUtil(context);
		// The two rows of zl_str form the card-number query sent after power-on and on the OMA
		// path.
		zl_str[0] = new byte[] { 0, (byte)0xA4, 0, 0, 2, (byte)0xDD, (byte)0xF1 };
		zl_str[1] = new byte[] { 0, (byte)0xB0, (byte)0x95, 8, 8};
		// Registers this instance so the closing code can call onClose, which stops late BLE
		// results from touching dialogs.
		AddRechargeUtil.closeInterface = this;
		
		// mShared is static and connectLinkLove later reads linklove_mac from it, so it must be
		// set before any path starts.
		LNTReData.mShared = context.getSharedPreferences("recharge_mac", Context.MODE_PRIVATE);
		MAC = LNTReData.mShared.getString("mac", "");
		if(TextUtils.isEmpty(MAC)){
			MAC = "";
		}
		this.username = username;
		// Each typeCode picks a transport and sets LNTReData.connecttype; an unknown code does
		// nothing beyond the setup above.
		if (typeCode == 200) {
			LNTReData.connecttype = "1";
			// setBluetooth returns false both when Bluetooth can't be used and when it is off; in
			// the off case the flow resumes from Const.BLUETOOTH_ISOPEN once the user agrees.
			if (setBluetooth(activity, context)) {
				// A device kept in the static LNTReData.device from an earlier run skips the scan
				// and powers on at once; onClose clears it.
				if(LNTReData.device == null){
					findDevice(context, MAC);
				}else{
					showDialogBar("订单补充中...");
					mDialogWaitNfc.setprogressBar(0);
					PowerUtil.PowerOn(context, handler, activity);
				}
			}
		} else if( typeCode == 201){
			LNTReData.connecttype = "2";
			// The NFC path posts the first request directly, with no card-number check.
			sendNfcBusiness();
		} else if( typeCode == 202){
			LNTReData.connecttype = "3";
			PayControl pay = new PayControl(context);
			//判断是否安装手环App
			if(pay.checkUpdateInfo("com.garbebex.sharkeyII")){
				if (setBluetooth(activity, context)) {
					if (LNTReData.business==null) {// 连接手环
						mDialogWait.setTips("正在连接手环...");
						mDialogWaitShow();
						WatchUtil.connectWatch(context, handler);
					} else {
						// A watch object whose BLE link is down leads to the prompt to open the
						// watch app instead of reading the device id.
						if(LNTReData.business.bleState()){
							showDialogBar("订单补充中...");
							mDialogWaitNfc.setprogressBar(0);
							//开始充值流程 
							WatchUtil.getDeviceId(context, handler);
							
						}else{
							showStartAppDialog();
						}
					}
				}
			}
		} else if(typeCode == 203){
			LNTReData.connecttype = "2";
			try {
				OMAUtil.connect(context, handler);
			}  catch(Exception e) {
				// Any exception while connecting is reported as an unsupported phone; no wait
				// dialog was opened on this path.
				showToast("此手机暂不支持该功能");
			}
		} else if (typeCode == 204) {
			LNTReData.connecttype = "2";
			mConnectImplUtil =new ConnectImplUtil();
			if (setBluetooth(activity, context)) {
				// An already open link skips the card-number check and goes straight to the first
				// request.
				if(mConnectImplUtil.linkLoveConnectState()){
					sendNfcBusiness();
				}else{
					connectLinkLove();
				}
			}
		}
	}
	
	/** 蓝牙查找设备 */
	private void findDevice(final Context context, String mac){
		LNTReData.LntLog("LNT", "连接手环    MAC："+mac);
		mDialogWait.setTips("正在连接手环...");
		mDialogWaitShow();
		// Both callbacks guard on activity, which onClose sets to null, so a result arriving after
		// close is dropped; dialogs are touched only through runOnUiThread.
		QuinticCallback<QuinticDevice> quintic_callback = new QuinticCallback<QuinticDevice>() {
			@Override
			public void onComplete(QuinticDevice device) {
				super.onComplete(device);
				if(activity != null){
					LNTReData.device = device;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With no saved MAC, the found device is asked to light its LED and
							// the user must confirm it is their band before the address is stored.
							if(TextUtils.isEmpty(MAC)){
								//未保存过手环MAC
								PowerUtil.led_show(activity, LNTReData.device);
								mDialogWaitDismiss();
								//询问手环是否已点亮
								mDialogShConnect.setDialogListener(new DialogListener() {
									@Override
									public void positive(Object... params) {
										//开始充值流程
										showDialogBar("订单补充中...");
										mDialogWaitNfc.setprogressBar(0);
										// Saving the address lets the next run scan by MAC and
										// skip the confirmation dialog.
										LNTReData.MAC = LNTReData.device.getAddress().trim();
										LNTReData.putString("mac", LNTReData.MAC);
										PowerUtil.PowerOn(context, handler, activity);
									}
									
									@Override
									public void negative() {
										// Declining rescans without a MAC, so a different nearby
										// device can be found.
										findDevice(context, "");
									}
								});
								mDialogShConnect.setDialogText("您的手环是否已经点亮?");
								mDialogShConnect.show();
							}else{
								//已保存过手环MAC
								mDialogWaitDismiss();
								//开始充值流程
								showDialogBar("订单补充中...");
								mDialogWaitNfc.setprogressBar(0);
								LNTReData.MAC = LNTReData.device.getAddress().trim();
								LNTReData.putString("mac", LNTReData.MAC);
								PowerUtil.PowerOn(context, handler, activity);
							}
						}
					});
				}
			}
			
			@Override
			public void onError(QuinticException exception) {
				super.onError(exception);
				if(activity != null){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDialogWaitDismiss();
							//连接超时询问重新连接
							mDialogShConnect.setDialogText("连接超时是否重新连接?");
							mDialogShConnect.setDialogListener(new DialogListener() {
								@Override
								public void positive(Object... params) {
									// The retry scans with the saved MAC, which may be empty and
									// then means scanning for any device.
									findDevice(context, MAC);
								}
								@Override
								public void negative() {
									mDialogWaitDismiss();
								}
							});
							mDialogShConnect.show();
						}});
					
				}
			}
		};
		
		if(mac==null || mac.isEmpty()){
			//未指定MAC时扫描
			LNTReData.quinticDeviceFactory.findDevice(quintic_callback);  
		}else{
			//按MAC扫描
			LNTReData.quinticDeviceFactory.findDevice(mac, quintic_callback);
		}
	}
	
	/**
	 * Shows a plain Toast with the given context; setBluetooth uses this overload, the rest of the
	 * class uses showToast(String).
	 */
	private void showToast(Context context, String str){
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	/** 打开蓝牙 */
	@SuppressLint("NewApi")
	private boolean setBluetooth(final Activity activity, final Context context){
		//获取蓝牙管理器
		final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		//获取蓝牙适配器
		final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		
		//检查系统版本
		if (LNTReData.getSDKVersionNumber() < 18) {
			// BLE needs API 18 (Android 4.3), so older systems stop here with false.
			showToast(context, "此功能要求 Android 4.3以上版本"); 
			return false;
		}
		
		//检查设备上是否支持蓝牙
		if (mBluetoothAdapter == null) {
			showToast(context, "该设备不支持蓝牙"); 
			return false;
		}
				
		// When Bluetooth is off the user is asked first; the method returns false whatever the
		// answer, and the run continues only through the polling thread below.
		if ( mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()){
			if (!mBluetoothAdapter.isEnabled()) {
				mDialogShConnect.setDialogText("刷刷手环充值必须开启手机蓝牙，是否允许？");
				mDialogShConnect.setDialogListener(new DialogListener() {
					//提交
					@Override
					public void positive(Object... params) {
						mDialogWait.setTips("正在连接手环...");
						mDialogWaitShow();
						// enable() returns before the adapter is on, so a background thread polls
						// isEnabled and posts Const.BLUETOOTH_ISOPEN once it is true.
						mBluetoothAdapter.enable();
						new Thread(new Runnable() {
							@Override
							public void run() {
								boolean isOpen = false;
								BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
								//获取蓝牙适配器
							    BluetoothAdapter adapter=bluetoothManager.getAdapter();
								// 等待蓝牙开启
								while(true){
									if(adapter.isEnabled()){
										LNTReData.LntLog("LNT", "msg.what = 202");
										isOpen = true;
										Message msg = new Message();
										msg.what = Const.BLUETOOTH_ISOPEN;
										handler.sendMessage(msg);
										break;
									}
									if(isOpen){
										break;
									}
								}
							}
						}).start();}
					@Override
					public void negative() {}
				});
				mDialogShConnect.show();
			}
			return false;
		}
		return true;
	}
	
	/**订单补充内容*/
	Handler handler=new Handler(){
		
		// Runs on the looper of the thread that created this object. The handler is passed to
		// every transport and to the HTTP client, so their replies drive the steps here. Progress
		// goes 0, 25, 50, 75 and 100 as the run advances.
		public void handleMessage(Message msg){

			switch(msg.what){
				//充值成功
				case 4:
					// Message 4 is the success result; the host's own handler also gets a 4 later
					// from showRechargeSuccess.
					showRechargeSuccess();
					break;
				//业务请求返回
				case 7:
					// Reply to APPLogin: a new command batch starts, so query mode ends and the
					// chained index restarts at 1.
					message_type = "recharge_init_business";
					isQueryCardNum = false;
					commandIndex = 1;
					String[] str = (String[]) msg.obj;
					tc_byte = LntCzPacketAnalyze.tore2byte(str);
					// tc_log gets one slot per command; the transports and nfcSend fill it with
					// the card's replies, which the next request reads.
					LNTReData.tc_log = new String[tc_byte.length];
					LNTReData.tc_byte_tab = 0;
					if (typeCode == 200) {
						// Only row 0 is sent here; TRANSMISSION_SUCCESS sends the rest one per
						// reply and then posts recharge_init.
						PowerUtil.Transmission(tc_byte[0], handler, activity, context, "", 0);
					} else if (typeCode == 201){
						// The NFC path runs the whole batch synchronously in nfcSend, then posts
						// the next request straight away.
						LNTReData.nfc.NfcReset();
						if(nfcSend(tc_byte.length)){
							String req_info = LNTReData.get_reqinfo();
							
							LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadInit(new String[] { LNTReData.platform,
									"{\"userid\":\"" + username + "\"}",
									LNTReData.app_login_pki, 
									LNTReData.createAutoLoadOrder_order,
									LNTReData.cz_cost + "", "01", "20", 
									LNTReData.app_login_serial, "0", 
									req_info });
							
							mLNTReHttpClient.post_connect(context,handler,"recharge_init");
						}else{
							showToast("充值过程中请不要移开卡片");
							mDialogWaitDismiss();
						}
					} else if (typeCode == 202){
						WatchUtil.sendTransmit(handler, tc_byte.length, tc_byte);
					} else if(typeCode == 203){
						try{
							OMAUtil.openCommunication();
							OMAUtil.sendTransmit(handler, tc_byte);
						} catch(Exception e) {
							mDialogWaitDismiss();
							showToast("此手机暂不支持该功能");
						}
					} else if (typeCode == 204) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// powerOn runs off the UI thread; its result is cast to boolean
								// and the batch is sent only when it is true.
								boolean powerOnState = (boolean) LNTReData.connectFactoryImpl.powerOn();
								if(powerOnState){
									mConnectImplUtil.sendTransmit(handler, tc_byte.length,tc_byte);
								}
							}
						}).start();
					}
					mDialogWaitNfc.setprogressBar(25);
					break;
				//充值初始化返回
				case 8: 
					message_type = "recharge_init";
					LNTReData.LntLog("NFC", "message_type = "+message_type);
					RechargeInit mRechargeInit = new RechargeInit();
					mRechargeInit = (RechargeInit)msg.obj;
					// The toreader field is parsed into command strings, which tore2byte turns
					// into the new tc_byte.
					mRechargeInit.setCpu_loadInit_reqinfo_json(LntCzPacketAnalyze.jx_toreader(mRechargeInit.getCpu_loadInit_toreader()));
					tc_byte = LntCzPacketAnalyze.tore2byte(mRechargeInit.getCpu_loadInit_reqinfo_json());
					LNTReData.tc_log = new String[tc_byte.length];
					if (typeCode == 200) {
						// sendTransmission sends row 0 only and relies on commandIndex having
						// returned to 1 when the previous batch ended.
						sendTransmission(mRechargeInit.getCpu_loadInit_reqinfo_json());
					} else if (typeCode == 201){
						if(nfcSend(tc_byte.length)){
							String req_info = LNTReData.get_reqinfo();
							
							LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoad(new String[] { LNTReData.platform,
									"{\"userid\":\"" + username + "\"}",
									LNTReData.app_login_pki, 
									LNTReData.app_login_serial, "0", 
									req_info });
								
							mLNTReHttpClient.post_connect(context,handler,"recharge_business");
						}else{
							showToast("充值过程中请不要移开卡片");
							mDialogWaitDismiss();
						}
					} else if (typeCode == 202){
						WatchUtil.sendTransmit(handler, tc_byte.length, tc_byte);
					} else if(typeCode == 203) {
						OMAUtil.sendTransmit(handler, tc_byte);
					} else if (typeCode == 204) {
						mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
					}
					mDialogWaitNfc.setprogressBar(50);
					break;
				//充值请求返回
				case 9:
					message_type = "recharge_business";
					LNTReData.LntLog("NFC", "message_type = "+message_type);
					Recharge mRecharge = new Recharge();
					mRecharge = (Recharge)msg.obj;
					mRecharge.setCpu_load_reqinfo_json(LntCzPacketAnalyze.jx_toreader(mRecharge.getCpu_load_toreader()));
					tc_byte = LntCzPacketAnalyze.tore2byte(mRecharge.getCpu_load_reqinfo_json());
					LNTReData.tc_log = new String[tc_byte.length];
					
					LNTReData.LntLog("LNT", "充值请求成功"+mRecharge.getCpu_load_reqinfo_json());
					
					if (typeCode == 200) {
						sendTransmission(mRecharge.getCpu_load_reqinfo_json());
					} else if (typeCode == 201){
						if(nfcSend(tc_byte.length)){
							// rechargeSuccess is decided from the card replies before the submit
							// request, because message 13 reads it when the submit answer comes
							// back.
							if(compareValue()){
								rechargeSuccess = true;
							}else{
								rechargeSuccess = false;
							}
							
							String req_info = LNTReData.get_reqinfo();
							
							LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadSubmit(new String[] {
									LNTReData.platform,
									"{\"userid\":\"" + username + "\"}",
									LNTReData.app_login_pki, 
									LNTReData.app_login_serial,
									"0", 
									req_info });
							
							mLNTReHttpClient.post_connect(context,handler,"recharge_submit");
						} else {
							showToast("充值过程中请不要移开卡片");
							mDialogWaitDismiss();
						}
					} else if (typeCode == 202){
						WatchUtil.sendTransmit(handler, tc_byte.length, tc_byte);
					}else if(typeCode == 203) {
						OMAUtil.sendTransmit(handler, tc_byte);
					} else if (typeCode == 204) {
						// This last batch goes through the keyed send with
						// RechargeActivity.RECHARGE_KEY.
						mConnectImplUtil.sendTransmitByKey(handler, tc_byte.length, tc_byte, RechargeActivity.RECHARGE_KEY);
					}
					mDialogWaitNfc.setprogressBar(75);
					break;
				//上电失败
				case Const.OPEN_FAIL:
					mDialogWaitDismiss();
					showToast("上电失败请重试");
					break;
				//上电成功
				case Const.OPEN_SUCCESS:
					// Power-on success starts the card-number query with the first of the two
					// zl_str commands.
					PowerUtil.Transmission(zl_str[0], handler, activity, context, "query", 0);
					isQueryCardNum = true;
					break;
				//查询卡号
				case Const.TRANSMISSION_SUCCESS:
					LNTReData.LntLog("LNT", "isQueryCardNum = "+isQueryCardNum);
					if (isQueryCardNum) {
						// commandIndex is still 1 here, so the first reply sends the second query
						// command, and the reply to that one triggers the card-number check.
						if (commandIndex==1) {
							PowerUtil.Transmission(zl_str[1], handler, activity, context, "query", 1);
							commandIndex++;
							
						} else {
							// LNTReData.sh_ljid is compared with the order's card number; a match
							// starts the request chain.
							showAddOrderId(LNTReData.sh_ljid);
							
						}
					}else{
						// commandIndex is the index of the next command to send, and the first command
						// goes out before this branch runs. With three commands, the replies at
						// commandIndex 1 and 2 send tc_byte[1] and tc_byte[2]. The reply at commandIndex 3
						// equals the length, so the next server request is posted and commandIndex
						// returns to 1.
						if(commandIndex <= tc_byte.length){
							if(commandIndex < tc_byte.length){
								LNTReData.tc_byte_tab = commandIndex;
								LNTReData.LntLog("LNT", "send: "+commandIndex + "   "+"  "
										+tc_byte.length+"  "+LNTReData.formatBytes(tc_byte[commandIndex]));
								PowerUtil.Transmission(tc_byte[commandIndex], handler, activity, context, "", 0);
							}
							if(commandIndex==tc_byte.length){
								
								if(message_type.equals("recharge_init_business")){
									//充值初始化请求
									String req_info = LNTReData.get_reqinfo();
									LNTReData.LntLog("LNT", "充值初始化请求    订单号："+LNTReData.createAutoLoadOrder_order+"   充值金额："+LNTReData.cz_cost);
									LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadInit(new String[] { LNTReData.platform,
											   "{\"userid\":\"" + username + "\"}",
											   		LNTReData.app_login_pki, 
													LNTReData.createAutoLoadOrder_order,
													LNTReData.cz_cost + "", "01", "20", 
													LNTReData.app_login_serial, "0", 
													req_info });
								
									mLNTReHttpClient.post_connect(context,handler,"recharge_init");
								}else if(message_type.equals("recharge_init")){
									//充值请求
									String req_info = LNTReData.get_reqinfo();
									LNTReData.LntLog("LNT", "充值请求  ");
									
									LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoad(new String[] { LNTReData.platform,
											"{\"userid\":\"" + username + "\"}",
											LNTReData.app_login_pki, 
											LNTReData.app_login_serial, "0", 
											req_info });
									
									mLNTReHttpClient.post_connect(context,handler,"recharge_business");
								}else if(message_type.equals("recharge_business")){
									//充值提交请求
									if(compareValue()){
										rechargeSuccess = true;
									}else{
										rechargeSuccess = false;
									}
									
									String req_info = LNTReData.get_reqinfo();
									LNTReData.LntLog("LNT", "充值提交请求  待发送 reqinfo："+req_info);
									
									LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadSubmit(new String[] {
											LNTReData.platform,
											"{\"userid\":\"" + username + "\"}",
											LNTReData.app_login_pki, 
											LNTReData.app_login_serial,
											"0", 
											req_info });
									  
									mLNTReHttpClient.post_connect(context,handler,"recharge_submit");
								}
								// Resetting to 1 here is what lets the next batch's row 0 be sent
								// outside this branch and the chain continue from row 1.
								commandIndex = 1;
							}else{
								commandIndex++;
							}
						}
					}
					break;
				case Const.TRANSMISSION_FAIL:
					// A failed transmission ends the run; the index is reset so a new batch starts
					// from row 1.
					commandIndex = 1;
					mDialogWaitDismiss();
					break;
				//充值提交结果
				case 13:
					// On failure the server's message, taken from msg.obj, is shown and any 204
					// link is closed; on success the link is left as it is.
					if(rechargeSuccess){
						showRechargeSuccess();
					}else{
						String error_msg = (String)msg.obj;
						mDialogWaitDismiss();
						showToast(error_msg);
						//销毁连接
						if(mConnectImplUtil != null){
							mConnectImplUtil.closeLinkLoveConnect(context);
						}
					}
					break;
				//服务器返回错误关闭dialog
				case 16:
					// Server errors only close the wait dialogs; no link is closed here.
					mDialogWaitDismiss();
					break;
				//手环链接成功
				case Const.WATCH_CONNECT_SUCCESS:
					if(LNTReData.business.bleState()){
						// A battery reading of 0 or below stops the run before the device id is
						// read.
						int battery = Business.getElectricQuantity();
						if(battery > 0){
							WatchUtil.getDeviceId(context, handler);
						}else{
							mDialogWaitDismiss();
							ToastUtil.showToast(context, "手环电量过低请充电后重试");
						}
					}else{
						mDialogWaitDismiss();
						showStartAppDialog();
					}
					break;
				//手环链接失败
				case Const.WATCH_CONNECT_FAIL:
					mDialogWaitDismiss();
					ToastUtil.showToast(context, "手环连接失败请重试");
					break;
				case Const.WATCH_GET_DEVICEID:
					// The watch's card number in LNTReData.wq_ljid goes through the same order
					// check as the other paths.
					showAddOrderId(LNTReData.wq_ljid);
					break;
				//指令传输完成
				case 304:
					// Message 304 is the completion for transports that send a whole batch
					// themselves (202, 203, 204). It builds the next request from message_type
					// just as the chained 200 path does.
					String req_info = LNTReData.get_reqinfo();
					if(message_type.equals("recharge_init_business")){
						LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadInit(new String[] { LNTReData.platform,
								   "{\"userid\":\"" + username + "\"}",
										LNTReData.app_login_pki, 
										LNTReData.createAutoLoadOrder_order,
										LNTReData.cz_cost + "", "01", "20", 
										LNTReData.app_login_serial, "0", 
										req_info });
					
						mLNTReHttpClient.post_connect(context,handler,"recharge_init");
					}else if(message_type.equals("recharge_init")){
						LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoad(new String[] { LNTReData.platform,
								"{\"userid\":\"" + username + "\"}",
								LNTReData.app_login_pki, 
								LNTReData.app_login_serial, "0", 
								req_info });
						
						mLNTReHttpClient.post_connect(context,handler,"recharge_business");
					}else if(message_type.equals("recharge_business")){
						// Before submitting, the card link is closed, since no more commands
						// follow the load step.
						if(typeCode == 203){
							OMAUtil.closeCommunication();
						}else if(typeCode == 202){
							LNTReData.business.close();
						}
						if(typeCode == 204){
							//关闭手环电源
							LNTReData.connectFactoryImpl.powerOff();
							//关闭手环连接
							mConnectImplUtil.closeLinkLoveConnect(context);
						}
						if(compareValue()){
							rechargeSuccess = true;
						}else{
							rechargeSuccess = false;
						}
						
						LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadSubmit(new String[] {
								LNTReData.platform,
								"{\"userid\":\"" + username + "\"}",
								LNTReData.app_login_pki, 
								LNTReData.app_login_serial,
								"0", 
								req_info });
						  
						mLNTReHttpClient.post_connect(context,handler,"recharge_submit");
					}else if(message_type.equals("query_cardid")){
						if(typeCode == 203){
							 // For OMA the card number is cut from the query replies; a null
							 // result fails the order check and shows the mismatch dialog.
							 showAddOrderId(getOMACardId());
						}
					}
					break;
				//手环卡号读取失败
				case 311:
					// A card-number read failure on the 204 link ends the run with a toast.
					mDialogWaitDismiss();
					showToast("获取手环卡号失败");
					break;
				case 310:
					//验证订单
					showAddOrderId(LNTReData.linklove_ljid);
					break;
				case Const.OMA_CONNECT:
					// Setting query_cardid makes the 304 completion read the card number instead
					// of posting a request.
					message_type = "query_cardid";
					try {
						OMAUtil.openCommunication();
						OMAUtil.sendTransmit(handler, zl_str);
					} catch(Exception e) {
						mDialogWaitDismiss();
						showToast("此手机暂不支持该功能");
					}
					break;
				case 305:
					mDialogWaitDismiss();
					showToast("读写数据失败请重试");
					break;
				//蓝牙已开启
				case Const.BLUETOOTH_ISOPEN:
					// Resumes the path that was waiting for Bluetooth: scan for the band, connect
					// the watch, or open the 204 link.
					if (typeCode==200) {
						findDevice(context, MAC);
					} else if (typeCode==202){
						WatchUtil.connectWatch(context, handler);
					} else if(typeCode == 204){
						connectLinkLove();
					}
			}
		}	
	};
	
	/**发送业务请求*/
	public void sendNfcBusiness(){
		// Starts the request chain with APPLogin; its reply arrives as message 7 and is the first
		// step that carries card commands.
		LNTReData.LntLog("LNT", "发送业务请求");
		showDialogBar("订单补充中...");
		mDialogWaitNfc.setprogressBar(0);
		LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform,
				"{\"userid\":\"" + username + "\"}",
				"3" });
		
		mLNTReHttpClient.post_connect(activity,handler,"recharge_init_business");
	}
	
	/** 判断dialog是否显示 */
	public boolean isDialogView(){
		// True only when the card-placement dialog exists and is on screen.
		boolean dialog = false;
		if((mDialogView != null) && mDialogView.isShowing()){
			dialog = true;
		}
		return dialog;
	}
	
	/**发送指令*/
	private void sendTransmission(String[] toreader_json){
		// Sends only row 0 of a new batch; the rest follow one per TRANSMISSION_SUCCESS, using the
		// commandIndex left at 1.
		tc_byte = LntCzPacketAnalyze.tore2byte(toreader_json);
		LNTReData.tc_log = new String[tc_byte.length];
		LNTReData.tc_byte_tab = 0;
		LNTReData.LntLog("LNT", "send: "+commandIndex + "   "+"  "
				+tc_byte.length+"  "+LNTReData.formatBytes(tc_byte[0]));
		PowerUtil.Transmission(tc_byte[0], handler, activity, context, "", 0);
	}

	/**显示提示*/
	final void showToast(String str){
		ToastUtil.showToast(context, str);
	}
	
	private void mDialogWaitShow(){
		// The show guards keep a second call from stacking another copy of the same dialog.
		if(!mDialogWait.isShowing()){
			mDialogWait.show();
		}
	}
	
	/** 取消等待窗口 */
	final void mDialogWaitDismiss(){
		// 隐藏提示框
		if ( mDialogWait.isShowing()) {
			// Closes both the spinner and the progress dialog, so one call clears whichever is up.
			mDialogWait.dismiss();
		}
		if ( mDialogWaitNfc.isShowing()) {
			mDialogWaitNfc.dismiss();
		}
	}
	
	private void showDialogBar(String text) {
		if (!mDialogWaitNfc.isShowing()) {
			mDialogWaitNfc.showProgressBar(text);
		}
	}
	
	@Override
	public void onClose() {
		// Clearing activity makes the findDevice callbacks skip their UI work; clearing the static
		// device and business makes the next run reconnect.
		activity=null;
		/** 蓝牙程序关闭 */
		if(LNTReData.device != null){
			LNTReData.device = null;
		}
		if(LNTReData.business != null){
			LNTReData.business = null;
		}
	}
	
	
	/** 校验卡号与订单卡号是否一致 */
	private boolean parserCardNumber(String cardNumber){
		// Compares only the last 10 characters of the card number and of LNTReData.order_ljid;
		// null or empty input gives false. For 0012345678901234 the compared part is 5678901234.
		// Both strings must have at least 10 characters.
		boolean sameCard = false;
		if(!TextUtils.isEmpty(cardNumber)){
			cardNumber = cardNumber.substring(cardNumber.length()-10, cardNumber.length());
			String number = LNTReData.order_ljid;
			number = number.substring(number.length()-10, number.length());
			if(cardNumber.equals(number)){
				sameCard = true;
			}
		}
		return sameCard;
	}
	
	/** 查询卡号指令 */
	public byte[][] zl_str = new byte[2][];
		
	/**
	 * True while replies belong to the two card-number commands; message 7 sets it to false so
	 * later replies go to the command chain.
	 */
	private boolean isQueryCardNum = true;
		
	/**
	 * Set from compareValue before the submit request and read when message 13 arrives.
	 */
	private boolean rechargeSuccess = false;
	
	/** 发送NFC指令并判断映射结果 */
	private boolean nfcSend(int byteLength){
		// Sends each command in turn over NFC and stores each formatted reply in tc_log. A reply
		// that formats as 00a4 also brings one toast asking the user to keep the card in place. It
		// returns true after the loop.
		boolean isNext = false;
		for(int i=0;i < byteLength; i++) {

		// 发送APDU指令
		String send = LNTReData.formatBytes(tc_byte[i]);
		LNTReData.LntLog("NFC", "send "+i+" = "+send);
		byte[] result = LNTReData.nfc.LntNfctransceive(tc_byte[i]);
		
		String nfc_result = LNTReData.formatBytes(result);
		LNTReData.LntLog("NFC", "result "+i+" = "+nfc_result);

		if(!nfc_result.equals("00a4")){
			LNTReData.tc_log[i] = nfc_result;
		}else{
			if(nfc_result.equals("00a4")){
				LNTReData.tc_log[i] = nfc_result;
				if(!isNext){
					showToast("充值过程中请不要移开卡片");
					isNext = true;
				}
			}
		}
		
		}
		return true;
	}
	

	/**
	 * Created only on the 204 path; message 13 checks it for null before closing the link.
	 */
	private ConnectImplUtil mConnectImplUtil;
	
	/** 提示打开手环APP连接手环 */
	private void showStartAppDialog(){
		// The user either opens the watch app, which sets the flag the host reads through
		// openWatchApp, or declines, which clears LNTReData.business so the next run connects
		// again.
		mDialogShConnect.setDialogText("握奇手环未连接,是否打开握奇穿戴APP连接手环?");
		mDialogShConnect.setDialogListener(new DialogListener() {
			@Override
			public void positive(Object... params) {
				//打开手环APP
				isOpenWatchApp = true;
				WatchUtil.startWatchApp(context);
			}
			@Override
			public void negative() {
				LNTReData.business = null;
			}
		});
		mDialogShConnect.show();
	}
	
	/** 校验卡号后发送业务请求 */
	private void showAddOrderId(String item_id){
		// On a match only the spinner is closed; sendNfcBusiness then shows the progress dialog.
		// On a mismatch the run stops and any 204 link is closed.
		if(parserCardNumber(item_id)){
			if (mDialogWait.isShowing()) {
				mDialogWait.dismiss();
			}
			sendNfcBusiness();
		}else{
				mDialogWaitDismiss();
				if(typeCode == 204){
					mConnectImplUtil.closeLinkLoveConnect(context);
				}
				mDialogShConnect.setDialogText("连接的该手环与补充订单卡号不一致请重新连接");
				mDialogShConnect.setDialogListener(new DialogListener() {
					
					@Override
					public void positive(Object... params) {
					}
					
					@Override
					public void negative() {}
				});
				mDialogShConnect.showReturnDialog();
		}
		
	}

	/**获取开启标识*/
	public boolean openWatchApp(){
		// Reports whether the user chose to open the watch app; setIsOpenWatchApp clears the flag
		// after the host has acted on it.
		boolean open = false;
		if(isOpenWatchApp){
			open = isOpenWatchApp;
		}
		return open;
	}
	
	public void setIsOpenWatchApp(){
		isOpenWatchApp = false;
	}

	
	/**
	 * 获取OMA卡号
	 */
	private String getOMACardId(){
		String lj_id = null;
		// Entry 1 of tc_log holds the reply to the second query command. When it is longer than 10
		// characters, its first 16 characters become the card number and are stored in
		// LNTReData.oma_ljid and in preferences under oma_lj_cardid. Otherwise the result is null.
		if(!TextUtils.isEmpty(LNTReData.tc_log[1]) && LNTReData.tc_log[1].length()>10){
			String card_id = LNTReData.tc_log[1];
			card_id = card_id.substring(0, 16);
			LNTReData.oma_ljid = card_id;
			lj_id = card_id;
			card_id = card_id.substring(card_id.length() - 10, card_id.length());
			 
			LNTReData.putString("oma_lj_cardid", LNTReData.oma_ljid);
			OMAUtil.closeCommunication();
		}
		
		return lj_id;
	}
	
	/** 判断返回值是否全部符合预期 */
	private boolean compareValue(){
		boolean allAsExpected = false;
		boolean isFrist = true;
		// Each reply's last four characters, minus the final one, are compared with the expected
		// value minus its final character. For a reply 0a1b1234 and an expected 1234, both become
		// 123 and match. One mismatch makes the result false, and empty tc_log also gives false.
		// expect_return needs an entry for each tc_log slot, and each reply must have at least
		// four characters.
		for(int i=0;i<LNTReData.tc_log.length;i++){
			String expect = LNTReData.expect_return[i];
			expect = expect.substring(0, expect.length()-1);
			LNTReData.LntLog("NFC", "充值 expect "+i+" = "+expect);
			String str = LNTReData.tc_log[i].substring(LNTReData.tc_log[i].length()-4, LNTReData.tc_log[i].length()-1);
			LNTReData.LntLog("NFC", "充值 result "+i+" = "+LNTReData.tc_log[i]+" ======== "+str);
			if(!TextUtils.isEmpty(str) && str.equals(expect)){
				if(isFrist){
					allAsExpected = true;
				}
			}else{
				allAsExpected = false;
				isFrist = false;
				LNTReData.LntLog("NFC", "==========预期返回值错误==========");
			}
		}
		return allAsExpected;
	}

	/**显示充值成功*/
	private void showRechargeSuccess(){
		// The progress dialog reaches 100 and closes; the success dialog's confirm button then
		// sends message 4 to the host's handler, not to the inner one.
		mDialogWaitNfc.setprogressBar(100);
		mDialogWaitDismiss();
		mDialogShConnect.setDialogText("充值成功");
		mDialogShConnect.setDialogListener(new DialogListener() {
			//提交
			@Override
			public void positive(Object... params) {
				Message msg = new Message();
				msg.what = 4;
				mHandler.sendMessage(msg);
			}
			@Override
			public void negative() {}
		});
		mDialogShConnect.showReturnDialog();
	}
	
	private void connectLinkLove(){
		// Opens the 204 link with the MAC saved under linklove_mac, using the application context
		// when RechargeUtil has one.
		mDialogWait.setTips("正在连接手环...");
		mDialogWaitShow();
		String mac = LNTReData.mShared.getString("linklove_mac", "");
		Context context;
		if(RechargeUtil.applicationContext != null){
			context = RechargeUtil.applicationContext;
		}else{
			context = this.context;
		}
		//获取蓝牙连接工厂对象
		if(LNTReData.connectFactoryImpl == null){
			// The connection factory is built once and kept in LNTReData; when closeConnect is
			// set, any existing link is closed first.
			if(LNTReData.closeConnect){
				//断开已有连接
				ServiceUtils.CLOSE_LINK_BLE(context);
			}
			LNTReData.connectFactoryImpl = ConnectBLEFactoryImpl.getInstance(context, RechargeUtil.mProvider);
		}
		LNTReData.connectFactoryImpl.connection(context,  mac, new ConnectReturnImpl() {
			/**
			 * 连接结果
			 */
			@Override
			public void connectResult(boolean result, String mac) {
				if(result){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Power-on runs on a background thread. On success getCardId reports
							// through the inner handler (310 or 311); on failure the powerOn
							// handler shows the error on its own looper.
							boolean powerOnState = (boolean) LNTReData.connectFactoryImpl.powerOn();
							if(powerOnState){
								mConnectImplUtil.getCardId(handler);
							}else{
								Message msg =new Message();
								msg.what = 1;
								powerOn.sendMessage(msg);
							}
						}
					}).start();
				}else{
					mDialogWaitDismiss();
					showToast("手环连接失败");
				}
			}
		});
	}
	
	/**
	 * 上电失败提示
	 */
	private Handler powerOn=new Handler(){
		
		public void handleMessage(Message msg){
			// Runs on the creating thread's looper, so the power-on failure from the background
			// thread can close dialogs and show a toast.
			mDialogWaitDismiss();
			showToast("上电失败");
		}
	};
		
}
