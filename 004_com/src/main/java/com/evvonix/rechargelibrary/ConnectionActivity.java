/*
 * Runs one recharge connection screen. The "connection_type" extra picks the path: 200 finds a
 * band through QuinticDeviceFactory, 201 reads an NFC card, 202 talks to a watch through
 * WatchUtil, 203 opens an OMA channel, and 204 or above connect through
 * LNTReData.connectFactoryImpl. Each path reads a card number, shows its last ten characters and a
 * pending-order marker, then moves on to RechargeActivity with a "recharge" or "add_recharge"
 * type. Nearly all shared state sits in static LNTReData fields and the "recharge_mac"
 * preferences, which the lifecycle methods, click listeners and handlers all read and write.
 * Background callbacks reach the screen through four main-thread handlers: handler, mHandler,
 * powerOn and powerBleOn.
 */
package com.evvonix.rechargelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.paycloud.quinticble.QuinticCallback;
import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticDeviceFactory;
import cn.paycloud.quinticble.QuinticException;

import com.evvonix.connectfactorylibrary.ConnectReturnImpl;
import com.evvonix.nfclibrary.NfcLogicalNo;
import com.evvonix.rechargelibrary.impl.AppRegisterCallbackInterface;
import com.evvonix.rechargelibrary.impl.CloseCallbackInterface;
import com.evvonix.rechargelibrary.impl.FinishCallbackInterface;
import com.evvonix.rechargelibrary.impl.LoginCallbackInterface;
import com.evvonix.rechargelibrary.impl.LoginUtil;
import com.evvonix.rechargelibrary.impl.RechargeCallbackInterface;
import com.evvonix.rechargelibrary.impl.RechargeUtil;
import com.evvonix.rechargelibrary.impl.RegisterAppUtil;
import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.ConnectImplUtil;
import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.JsonUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;
import com.evvonix.rechargelibrary.util.LntNfc;
import com.evvonix.rechargelibrary.util.NFCUtil;
import com.evvonix.rechargelibrary.util.OMAUtil;
import com.evvonix.rechargelibrary.util.PayControl;
import com.evvonix.rechargelibrary.util.PowerUtil;
import com.evvonix.rechargelibrary.util.Verification;
import com.evvonix.rechargelibrary.util.WatchUtil;
import com.evvonix.rechargelibrary.view.DialogCollections;
import com.evvonix.rechargelibrary.view.DialogListener;
import com.evvonix.rechargelibrary.view.DialogOpenNfc;
import com.evvonix.rechargelibrary.view.DialogView;
import com.evvonix.rechargelibrary.view.DialogWaitNfc;
import com.evvonix.rechargelibrary.view.PullToRefreshView;
import com.evvonix.rechargelibrary.view.PullToRefreshView.OnFooterRefreshListener;
import com.evvonix.rechargelibrary.view.PullToRefreshView.OnHeaderRefreshListener;

import java.util.Map;

/**
 * The activity is also the finish and close callback for the rest of the library: init stores it
 * in finishCallback and RechargeUtil.closeInterface, and onDestroy clears both only if they still
 * point at this instance.
 */
public class ConnectionActivity extends Activity implements OnHeaderRefreshListener, OnFooterRefreshListener, FinishCallbackInterface, CloseCallbackInterface
{
	// 手环相关
	TextView text_mac;// mac地址
	/**
	 * Shows the card-number label plus the last ten characters of the current card id. For example
	 * "0011223344556677" is shown as "3344556677".
	 */
	TextView lntsdk_card_id;// 手环卡号
	private TextView lntsdk_order_count;// 未完成订单显示
	// NFC相关
	private TextView lntsdk_cardid_nfc;// NFC卡号
	private TextView lntsdk_order_count_nfc;// NFC未完成订单显示
	private TextView lntsdk_connect_title;
	private ImageView lntsdk_connection_break_image; // 关闭图标
	private ImageView img_electric_quantity;// 电量图标
	private ImageView img_shouhuan;// 手环图标
	private RelativeLayout recharge;// 手环充值
	private RelativeLayout nfcrecharge;// NFC充值
	private RelativeLayout addRecharge;// 手环追充
	private RelativeLayout nfcaddrecharge;// NFC追充
	private RelativeLayout line_layout;
	Button relieve_bundle;// 蓝牙解绑
	LinearLayout btn_sh_layout;
	private Button btn_sh;// 连接
	LinearLayout btn_layout;
	private LinearLayout lntsdk_bc_prompt;
	private LinearLayout lntsdk_nfc_view;
	private LinearLayout lntsdk_sh_view;
	private LinearLayout lntsdk_bc_prompt_nfc;
	private LinearLayout lnfsdk_nfc_ununited_hint;

	private PullToRefreshView lntsdk_pull_refresh_view;

	private ImageView lntsdk_animation_card;
	private ImageView lntsdk_animation_phone;
	private ImageView lntsdk_animation_success;

	/**
	 * Band address loaded from the "mac" preference in linkBluetooth. An empty value makes
	 * findDevice scan for any band and ask the user to confirm it; a non-empty value searches for
	 * that address and skips the prompt.
	 */
	String MAC = "";
	/**
	 * Comes from the intent and defaults to 0. The values 200 to 204 and anything above 204 each
	 * select a path; any other value makes setConnectionType report failure and finish.
	 */
	int connection_type;// 连接方式
	/**
	 * Static and set from outside this class. Every failure path checks it for null before calling
	 * onFail, so the screen still finishes when no callback is registered.
	 */
	public static RechargeCallbackInterface rechargeCallback;

	/**
	 * Set in init and cleared in onDestroy. The band-search callbacks test it so that results
	 * arriving after the screen is destroyed are dropped.
	 */
	Activity activity;

	/**
	 * 手环相关
	 */
	private int count = 1;
	/**
	 * Two query commands sent one after the other on the band path: index 0 right after power-on
	 * succeeds, index 1 after the first transmission succeeds. The count field tracks which one is
	 * next (1 means index 1 has not been sent yet). The whole array also goes to
	 * OMAUtil.sendTransmit.
	 */
	public byte[][] zl_str = new byte[2][];
	/**
	 * The single card-slide animation shared by init and the 102 step of handler. Both set it to
	 * play once and keep its end position.
	 */
	private TranslateAnimation animation;
	/**
	 * Although these extend Thread, they are only posted to handler, so their run methods execute
	 * on the main thread. Together they form a loop: 101 posts the start runnable after 1500 ms,
	 * which sends 102, and 102 posts the cancel runnable after 1000 ms, which sends 101 again.
	 */
	private AnimationStartThread mStartThread;
	private AnimationCancelThread mCancelThread;
	/*--------NFC相关---------*/
	private NfcLogicalNo lntLogicalNo;
	/**
	 * Both values stay null until nfcIsOpen finds NFC switched on. onResume and onPause toggle
	 * foreground dispatch only when the adapter is set.
	 */
	private NfcAdapter mNfcAdapter;
	private PendingIntent mPendingIntent;
	private NFCUtil mNfcUtil;

	DialogView mDialogView;
	/**
	 * The progress dialog behind connectTypeDialogShow and connectTypeDialogDismiss. Despite its
	 * name, every connection type uses it.
	 */
	private DialogWaitNfc mDialogWaitNfc;
	private DialogOpenNfc mDialogOpenNfc;
	/**
	 * One yes/no dialog shared by all prompts. Each use sets new text and a new DialogListener
	 * before calling show, so the listener always matches the text on screen.
	 */
	DialogCollections mDialogShConnect;

	/**
	 * The "DeviceName" value from the watch's device information, shown after the device-name
	 * label.
	 */
	private String watchDeviceName;// 手表的名称
	/**
	 * Set when the user chooses to open the watch app. While it is true, each onResume shows the
	 * wait dialog and reconnects. The WATCH_GET_DEVICEID step in handler clears it.
	 */
	private boolean isStartWatchApp = false;// 判断是否去开启手表APP
	private boolean fromInterface;
	private PayControl pay;
	/**
	 * The last level read by setElectricQuantity; it starts at 0. For type 202 the recharge
	 * buttons go ahead when it is above 0, query again when it is -1, and show the low-battery
	 * toast otherwise. Before the first read it is 0, so a tap shows the low-battery toast.
	 */
	private int electricQuantity;
	/**
	 * Static reference to the live screen. It is set in init and cleared in onDestroy only when it
	 * still refers to this instance.
	 */
	public static FinishCallbackInterface finishCallback;

	/**
	 * Created last in init. setListener and setConnectionType run after init and depend on it for
	 * the 204 and above-204 connection states.
	 */
	ConnectImplUtil mConnectImplUtil;

	/**
	 * Steps run in a fixed order. The connect code is stored first, init creates the views,
	 * dialogs and mShared, then listeners are attached, and only then does setConnectionType start
	 * a connection that uses all of them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去掉信息栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout and all views are looked up by resource name at runtime, so their ids come
		// from the host app's package.
		setContentView(getResources().getIdentifier("lntsdk_activity_connection", "layout", getPackageName()));
		Intent intent = getIntent();
		// A missing extra gives 0, which falls through to the failure branch of setConnectionType.
		connection_type = intent.getIntExtra("connection_type", 0);
		fromInterface = intent.getBooleanExtra("fromInterface", false);// 如果为true，则为外部接口，如果为false，则为SDK本身调用
		setConnectType(connection_type);// 设置连接方式编码
		init();
		setListener();
		setConnectionType();
		// An intent user id replaces the stored LNTReData.userid only when it is non-empty and
		// different; an empty extra keeps whatever user is already stored.
		String user = getIntent().getStringExtra("userid");
		if (!TextUtils.isEmpty(user))
		{
			if (TextUtils.isEmpty(LNTReData.userid) || !LNTReData.userid.equals(user))
			{
				LNTReData.userid = user;
			}
		}
		// 调用SDK本身跳转，判断是否登录
		if (TextUtils.isEmpty(LNTReData.userid))
		{
			// 设置连接方式编码
			setConnectTypeCode();
			// 跳转到登陆接口
			login();
		}
		/*----------注册应用-----------*/
		RegisterAppUtil.registerApp(this, "", "", "", new AppRegisterCallbackInterface()
		{
			@Override
			public void onSuccess()
			{
				LNTReData.LntLog("LNT", getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_register_succ")));
			}

			@Override
			public void onFail(String errmsg)
			{
				LNTReData.LntLog("LNT", getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_register_fail")));
			}
		});

	}

	/**
	 * Runs after onCreate and again each time the screen returns, for example from NFC settings or
	 * the watch app. It refreshes card numbers and order markers from the stored state.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		if (LNTReData.device != null)
		{// 当有手环设备连上手机时
			// A band already held from an earlier session restarts the band icon's frame
			// animation.
			AnimationDrawable mAnimationDrawable = (AnimationDrawable) findViewById(getResources().getIdentifier("sh_img_shouhuan", "id", getPackageName())).getBackground();
			mAnimationDrawable.start();
		}
		if (connection_type == 200)
		{// 在OnResume()函数中显示手环卡号
			// Reloads the band card id from "sh_lj_cardid". It is shown only when it is longer
			// than ten characters and a saved MAC exists.
			LNTReData.sh_ljid = LNTReData.mShared.getString("sh_lj_cardid", "");
			if (!TextUtils.isEmpty(LNTReData.sh_ljid) && LNTReData.sh_ljid.length() > 10)
			{
				String cardid = LNTReData.sh_ljid.substring(LNTReData.sh_ljid.length() - 10, LNTReData.sh_ljid.length());
				if (!TextUtils.isEmpty(MAC))
				{
					LNTReData.LntLog("LNT", "MAC = " + MAC);
					lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + cardid);
				}
			}
		}
		// For NFC the order marker is handled by setOrderView. For the other types the stored
		// value has the form "<16-character card id><count>". For example "ABCDEF0123456789"
		// followed by "2" shows the marker when the card id matches ignoring case, because 2 > 0.
		// A value of exactly 16 characters hides the marker.
		if (connection_type == 201)
		{
			setOrderView();
		}
		else
		{
			// 判断是否将订单界面显示出来
			LNTReData.LntLog("LNT", "order_pay_view = " + LNTReData.order_pay_view);
			if (LNTReData.order_pay_view)
			{
				String shOrderRecharge = "";
				String cardNum = "";
				if (connection_type == 202)
				{
					shOrderRecharge = LNTReData.mShared.getString("wq_orderCount", "");
					cardNum = LNTReData.wq_ljid;
				}
				else if (connection_type == 200)
				{
					shOrderRecharge = LNTReData.mShared.getString("sh_orderCount", "");
					cardNum = LNTReData.sh_ljid;
				}
				else if (connection_type == 204)
				{
					shOrderRecharge = LNTReData.mShared.getString("lk_orderCount", "");
					cardNum = LNTReData.linklove_ljid;
				}
				else if (connection_type == 203)
				{
					shOrderRecharge = LNTReData.mShared.getString("oma_orderCount", "");
					cardNum = LNTReData.oma_ljid;
				}
				LNTReData.LntLog("LNT", "shOrderRecharge = " + shOrderRecharge);
				if (!TextUtils.isEmpty(shOrderRecharge) && shOrderRecharge.length() > 16)
				{
					String sLogicalID = shOrderRecharge.substring(0, 16);
					String sCount = shOrderRecharge.substring(16, shOrderRecharge.length());
					LNTReData.LntLog("LNT", "sCount = " + sCount);
					if (sLogicalID.equalsIgnoreCase(cardNum) && Integer.parseInt(sCount) > 0)
					{
						setOrderViewVisible();
					}
					else
					{
						setOrderViewGone();
					}
				}
				else
				{
					setOrderViewGone();
				}
			}
		}
		// A card read earlier in this process, and not the first read since start, reveals the NFC
		// recharge buttons without a new tap.
		if (null != LNTReData.nfc && !LNTReData.isFirst)
		{
			lnfsdk_nfc_ununited_hint.setVisibility(View.GONE);
			lntsdk_cardid_nfc.setVisibility(View.VISIBLE);
			nfcrecharge.setVisibility(View.VISIBLE);
			nfcaddrecharge.setVisibility(View.VISIBLE);
			lntsdk_bc_prompt_nfc.setVisibility(View.VISIBLE);
		}
		// The open-NFC dialog still showing means the user went to settings; nfcIsOpen checks
		// again and dismisses it once NFC is on.
		if (mDialogOpenNfc.isShowing())
		{
			nfcIsOpen();
		}
		// Foreground dispatch routes tag intents to onNewIntent only while this screen is in
		// front; onPause turns it off.
		if (null != mNfcAdapter)
		{
			// 处理最高优先级的nfc
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, NFCUtil.getmFilter(), NFCUtil.getmTecList());
		}
		if (LNTReData.business != null)
		{// 手表连接上
			String cardNum = "";
			if (!TextUtils.isEmpty(LNTReData.wq_ljid))
			{
				// Assumes wq_ljid has at least ten characters once it is non-empty.
				cardNum = LNTReData.wq_ljid.substring(LNTReData.wq_ljid.length() - 10, LNTReData.wq_ljid.length());
			}
			lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + cardNum);
		}

		// Returning from the watch app retries the connection; the result arrives in mHandler.
		if (isStartWatchApp)
		{// 判断是否为去开启手表APP
			connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
			WatchUtil.connectWatch(this, mHandler);
		}

	}

	/**
	 * Handles only tech-discovered tags. The tag is kept in LNTReData.nfc, and NfcLogicalNo reads
	 * the logical card number, reporting to handler as what 0 with the number or what 1 with an
	 * error text.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
		{
			LntNfc lntNfc = new LntNfc(activity, handler, intent);
			LNTReData.nfc = lntNfc;
			lntNfc = null;
			// 线程方式获取逻辑卡号
			lntLogicalNo = new NfcLogicalNo(activity, handler);
			try
			{
				// Exceptions from the read are dropped; the screen then waits for the next tap.
				lntLogicalNo.onNewIntent(intent);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Pairs with the enableForegroundDispatch call in onResume so the dispatch never outlives the
	 * foreground state.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (null != mNfcAdapter)
		{
			// 界面离开前台前停止NFC前台分发，onResume时重新开启
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	// NFC读卡、校验动画及蓝牙开启后的消息处理
	Handler handler = new Handler()
	{
		// Every case runs on the main thread. The whole switch is wrapped so that an exception in
		// any branch leaves the screen as it was.
		public void handleMessage(android.os.Message msg)
		{
			try
			{
				switch (msg.what)
				{
					case 0:// NFC获取逻辑卡号成功
						String str = msg.obj.toString();
						LNTReData.LntLog("NFC", "str = " + str);
						// 解析NFC返回的数据
						if (parserCardNumber(msg.obj.toString()))
						{
							setOrderView();
							lnfsdk_nfc_ununited_hint.setVisibility(View.GONE);
							lntsdk_cardid_nfc.setVisibility(View.VISIBLE);
							nfcrecharge.setVisibility(View.VISIBLE);
							nfcaddrecharge.setVisibility(View.VISIBLE);
							lntsdk_bc_prompt_nfc.setVisibility(View.VISIBLE);
							LNTReData.cardType = "01";// 读取NFC成功后卡类型
							// The placement dialog showing means the screen was waiting for a
							// card. The first tap after start (isFirst) only closes it and clears
							// the flag; later taps also build the login packet and go straight to
							// an add_recharge with type 201.
							if (mDialogView.isShowing())
							{ // 当APP每重启一次时，第一次触碰手机NFC时不需要跳转充值界面
								if (LNTReData.isFirst)
								{
									mDialogView.dismiss();
									LNTReData.isFirst = false;
								}
								else
								{// 在多次运行APP时，隐藏对话框，跳转界面
									mDialogView.dismiss();
									// 获取开发者传入的用户ID
									LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}", "2" });
									Intent intent_nfc = new Intent(ConnectionActivity.this, RechargeActivity.class);
									intent_nfc.putExtra("type", "add_recharge");
									intent_nfc.putExtra("connection_type", 201);
									startActivity(intent_nfc);
									ConnectionActivity.this.finish();
								}
							}
						}
						break;
					case 1:// 获取失败
						LNTReData.cardType = "00";// 读取NFC失败后卡类型
						String text = msg.obj.toString();
						showToast(text);
						break;
					// Steps 101 and 102 loop for as long as the screen lives. onDestroy removes
					// both pending runnables to stop it.
					case 101:// 校验动画开始
						lntsdk_animation_success.setVisibility(View.VISIBLE);
						handler.postDelayed(mStartThread, 1500);
						break;
					case 102:// 校验成功后方块由右疑点左移动画
						lntsdk_animation_success.setVisibility(View.INVISIBLE);
						animation.setRepeatCount(0);
						animation.setFillAfter(true);
						animation.start();
						handler.postDelayed(mCancelThread, 1000);
						break;
					// Sent by the polling thread in setBluetooth once the adapter is on. It
					// resumes the connection the type was waiting for; types 201 and 203 have
					// nothing to resume.
					case Const.BLUETOOTH_ISOPEN:
						if (connection_type == 200)
						{
							findDevice(MAC);
						}
						else if (connection_type == 202)
						{
							WatchUtil.connectWatch(ConnectionActivity.this, mHandler);
						}
						else if (connection_type == 204)
						{
							linkLove();
						}
						else if (connection_type > 204)
						{
							bleLink();
						}
						break;
					// This copy of WATCH_CONNECT_FAIL arrives from WatchUtil.getDeviceId, which
					// reports to handler. It offers a retry, while the mHandler copy only shows a
					// toast. Declining drops the watch session and closes the screen.
					case Const.WATCH_CONNECT_FAIL:
						connectTypeDialogDismiss();
						mDialogShConnect.setDialogText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_watch_connect_fail_open_watch_app")));
						mDialogShConnect.setDialogListener(new DialogListener()
						{

							@Override
							public void positive(Object... mValue)
							{
								connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
								WatchUtil.connectWatch(ConnectionActivity.this, mHandler);
							}

							@Override
							public void negative()
							{
								LNTReData.business = null;
								ConnectionActivity.this.finish();
							}
						});
						mDialogShConnect.show();
						break;
					// The device id has been read. The session is closed, the battery level is
					// read for display only (the empty type makes setPage do nothing), and the
					// card and order views are shown.
					case Const.WATCH_GET_DEVICEID:
						LNTReData.business.close();
						setElectricQuantity("");
						btn_layout.setVisibility(View.VISIBLE);
						btn_sh_layout.setVisibility(View.GONE);
						lntsdk_sh_view.setVisibility(View.VISIBLE);
						line_layout.setVisibility(View.GONE);
						String cardNum = "";
						if (!TextUtils.isEmpty(LNTReData.wq_ljid))
						{
							cardNum = LNTReData.wq_ljid.substring(LNTReData.wq_ljid.length() - 10, LNTReData.wq_ljid.length());
						}
						lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + cardNum);
						isStartWatchApp = false;
						if (LNTReData.order_pay_view)
						{
							setOrderViewVisible();
						}
						else
						{
							setOrderViewGone();
						}
						connectTypeDialogDismiss();
						break;
					default:
						break;
				}
			}
			catch (Exception e)
			{
			}
		}
	};

	// 判断NFC卡是否能读
	private boolean parserCardNumber(String strCardNumber)
	{
		// Returns true and stores the number when Verification.verificationData returns false for
		// the parsed text; any other result shows the read-failure toast. The full number goes to
		// nfc_ljid and "nfc_lj_cardid", and only its last ten characters are displayed.
		LNTReData.LntLog("NFC", "strCardNumber = " + strCardNumber);
		String text = "";
		// 解析NFC返回的数据
		text = JsonUtil.parserString(strCardNumber);
		// 验证NFC卡数据是否能读取
		if (!Verification.verificationData(text))
		{
			String card_id = text.substring(text.length() - 10, text.length());
			lntsdk_cardid_nfc.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + card_id);
			LNTReData.nfc_ljid = text;
			// NFC卡号保存sharepreference
			LNTReData.putString("nfc_lj_cardid", text);
			return true;
		}
		else
		{
			showToast(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_read_card_no_fail")));
			return false;
		}
	}

	/**
	 * Clearing activity makes late band-search callbacks skip their UI work.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		activity = null;
		// 停止校验动画的循环消息，并不再让支付控件和充值接口指向已关闭的界面
		handler.removeCallbacksAndMessages(null);
		if (finishCallback == this)
		{
			finishCallback = null;
		}
		if (RechargeUtil.closeInterface == this)
		{
			RechargeUtil.closeInterface = null;
		}
	}

	/**
	 * 内部类，动画开启线程
	 */
	private class AnimationStartThread extends Thread
	{
		/**
		 * Runs on handler's thread because it is posted, not started; it sends step 102 of the
		 * animation loop.
		 */
		public void run()
		{
			Message msg = handler.obtainMessage(102);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 内部类，动画开启线程
	 */
	private class AnimationCancelThread extends Thread
	{
		/**
		 * Sends step 101, which posts the start runnable again; this keeps the loop going until
		 * onDestroy removes the pending messages.
		 */
		public void run()
		{
			Message msg = handler.obtainMessage(101);
			handler.sendMessage(msg);
			super.run();
		}
	}

	private void init()
	{
		// Each view is looked up by resource name through CPResourceUtil rather than through a
		// generated id.
		text_mac = (TextView) findViewById(CPResourceUtil.getId(this, "lntsdk_card_mac"));
		lntsdk_card_id = (TextView) findViewById(CPResourceUtil.getId(this, "lntsdk_card_id"));
		lntsdk_order_count = (TextView) findViewById(CPResourceUtil.getId(this, "lntsdk_order_count"));
		lntsdk_bc_prompt = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_bc_prompt"));
		lntsdk_connection_break_image = (ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_connection_break_image"));
		img_shouhuan = (ImageView) findViewById(CPResourceUtil.getId(this, "sh_img_shouhuan")); // 手环图标
		addRecharge = (RelativeLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_btn_add_recharge")); // 手环追充
		recharge = (RelativeLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_btn_recharge")); // 手环充值
		line_layout = (RelativeLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_line_layout"));
		lntsdk_sh_view = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_sh_view"));
		relieve_bundle = (Button) findViewById(CPResourceUtil.getId(this, "lntsdk_connection_relieve_bundle"));// 蓝牙解绑
		btn_layout = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_connection_btn_layout"));
		btn_sh_layout = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_connection_btn_sh_layout"));
		btn_sh = (Button) findViewById(CPResourceUtil.getId(this, "lntsdk_connection_btn_sh"));// 连接
		// NFC相关
		lntsdk_cardid_nfc = (TextView) findViewById(CPResourceUtil.getId(this, "lntsdk_cardid_nfc")); // NFC卡号
		nfcrecharge = (RelativeLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_btn_recharge_nfc")); // NFC充值
		nfcaddrecharge = (RelativeLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_btn_add_recharge_nfc")); // NFC追充
		// NFC buttons stay hidden until a card number has been read.
		nfcrecharge.setVisibility(View.GONE);
		nfcaddrecharge.setVisibility(View.GONE);
		lntsdk_nfc_view = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_nfc_view"));
		lntsdk_bc_prompt_nfc = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_bc_prompt_nfc"));
		lntsdk_order_count_nfc = (TextView) findViewById(CPResourceUtil.getId(this, "lntsdk_order_count_nfc"));
		lntsdk_animation_card = (ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_animation_card"));
		lntsdk_animation_phone = (ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_animation_phone"));
		lntsdk_animation_success = (ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_animation_success"));
		lnfsdk_nfc_ununited_hint = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lnfsdk_nfc_ununited_hint"));

		img_electric_quantity = (ImageView) findViewById(CPResourceUtil.getId(this, "img_electric_quantity"));// 电量图标
		lntsdk_connect_title = (TextView) findViewById(CPResourceUtil.getId(this, "lntsdk_connect_title"));// 标题

		lntsdk_pull_refresh_view = (PullToRefreshView) findViewById(CPResourceUtil.getId(this, "lntsdk_pull_refresh_view"));
		lntsdk_pull_refresh_view.setOnHeaderRefreshListener(this);
		lntsdk_pull_refresh_view.setOnFooterRefreshListener(this);

		// The factory findDevice searches with on the band path.
		LNTReData.quinticDeviceFactory = QuinticDeviceFactory.getInstance(this);
		finishCallback = this;
		RechargeUtil.closeInterface = this;
		activity = this;
		// LNTReData.mShared is first set here. onResume, the link methods and the order-view
		// methods all read it, so init must run before any of them.
		LNTReData.mShared = getSharedPreferences("recharge_mac", Context.MODE_PRIVATE);
		// 读取卡号的查询指令
		zl_str[0] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xb0, (byte) 0x95, 0x08, 0x08 };
		/**** 创建NFC工具类对象 ****/
		mNfcUtil = new NFCUtil(this);
		// 动画部分
		mStartThread = new AnimationStartThread();
		mCancelThread = new AnimationCancelThread();
		int left_card = lntsdk_animation_card.getRight();
		int left_phone = lntsdk_animation_phone.getRight();
		int diff = left_phone - left_card;
		/**** 校验过程动画 ****/
		animation = new TranslateAnimation(0, 290.0f, 0, 0f);
		animation.setDuration(1000);
		animation.setRepeatCount(0);
		animation.setFillAfter(true);
		lntsdk_animation_card.setAnimation(animation);
		animation.start();
		handler.postDelayed(mCancelThread, 1000);
		/*----------NFC相关对话框--------------*/
		mDialogView = new DialogView(this, getResources().getIdentifier("lntsdk_please", "drawable", getPackageName()), "请把卡片放在感应区！");
		mDialogWaitNfc = new DialogWaitNfc(this, getResources().getIdentifier("lntsdk_loading_blue", "anim", getPackageName()), "正在连接手环");
		mDialogOpenNfc = new DialogOpenNfc(this);
		mDialogShConnect = new DialogCollections(this);
		// For NFC the check runs at once, so the placement or open-NFC dialog appears when the
		// screen opens.
		if (connection_type == 201)
		{
			nfcIsOpen();
		}
		pay = new PayControl(this);
		// 获取终端号、终端型号等信息
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		LNTReData.terminalno = tm.getDeviceId();
		LNTReData.terminalmodel = android.os.Build.MODEL;
		LNTReData.manufacturer = android.os.Build.MANUFACTURER;
		LNTReData.terminalver = android.os.Build.VERSION.RELEASE;
		mConnectImplUtil = new ConnectImplUtil();
	}

	private void setListener()
	{
		// Type 202 gates on battery level; types 200, 203, 204 and above 204 go straight to the
		// recharge screen. Type 201 does nothing here because NFC has its own buttons.
		addRecharge.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (TextUtils.isEmpty(LNTReData.userid))
				{
					login();
				}
				else
				{
					if (connection_type == 202)
					{
						// A level of -1 means the earlier read failed. Reading again lets
						// setElectricQuantity navigate by itself when the new level is 1 to 4.
						if (electricQuantity > 0)
						{
							// 获取开发者传入的用户ID
							LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}", "2" });
							startRechargeActivity("add_recharge");
						}
						else if (electricQuantity == -1)
						{
							setElectricQuantity("add_recharge");
						}
						else
						{
							showToast(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_sh_battery_low")));
						}
					}
					else if (connection_type == 200 || connection_type == 203 || connection_type == 204 || connection_type > 204)
					{

						// 获取开发者传入的用户ID
						LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}", "2" });
						startRechargeActivity("add_recharge");
					}
				}
			}
		});
		// Same gating as the add-recharge button, except no login packet is built before a plain
		// recharge.
		recharge.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (TextUtils.isEmpty(LNTReData.userid))
				{
					login();
				}
				else
				{
					if (connection_type == 202)
					{
						if (electricQuantity > 0)
						{
							startRechargeActivity("recharge");
						}
						else if (electricQuantity == -1)
						{
							setElectricQuantity("recharge");
						}
						else
						{
							showToast(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_sh_battery_low")));
						}
					}
					else if (connection_type == 200 || connection_type == 203 || connection_type == 204 || connection_type > 204)
					{

						startRechargeActivity("recharge");
					}
				}
			}
		});
		// A tag must already have been read in this process; otherwise a toast asks for the card.
		nfcrecharge.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (TextUtils.isEmpty(LNTReData.userid))
				{
					login();
				}
				else
				{
					if (null == LNTReData.nfc)
					{
						String nfc = getResources().getString(CPResourceUtil.getStringId(ConnectionActivity.this, "lntsdk_toast_nfc"));
						showToast(nfc);
						return;
					}
					else
					{
						startRechargeActivity("recharge");
					}
				}
			}
		});
		nfcaddrecharge.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (TextUtils.isEmpty(LNTReData.userid))
				{
					login();
				}
				else
				{
					if (null == LNTReData.nfc)
					{
						String nfc = getResources().getString(CPResourceUtil.getStringId(ConnectionActivity.this, "lntsdk_toast_nfc_add_recharge"));
						showToast(nfc);
						return;
					}
					else
					{
						// 获取开发者传入的用户ID
						LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}", "2" });
						startRechargeActivity("add_recharge");
					}
				}
			}
		});

		// Closes the screen and drops the NFC and watch session references. isFirst is reset so
		// the next card tap only dismisses the dialog. The 204 connection is closed only when it
		// is up and no wait dialog is showing.
		lntsdk_connection_break_image.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				LNTReData.nfc = null;
				if (null != LNTReData.business)
				{
					LNTReData.business = null;
				}
				LNTReData.isFirst = true;
				if (connection_type == 204 && !mDialogWaitNfc.isShowing() && mConnectImplUtil.linkLoveConnectState())
				{
					mConnectImplUtil.closeLinkLoveConnect(ConnectionActivity.this);
				}
				ConnectionActivity.this.finish();

			}
		});
		// Type 200 forgets the device and the saved "mac", so the next visit scans and asks again.
		// Types 204 and above go through the connect util, and 202 releases the watch.
		relieve_bundle.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (connection_type == 200)
				{
					// 解除手环绑定，清除保存的MAC
					LNTReData.device = null;
					LNTReData.putString("mac", "");
					ConnectionActivity.this.finish();
				}
				else if (connection_type == 204 || connection_type > 204)
				{
					mConnectImplUtil.closeConnect(ConnectionActivity.this, connection_type);
				}
				else if (connection_type == 202)
				{
					WatchUtil.releaseWatch();
					ConnectionActivity.this.finish();
				}
			}
		});

		// Reconnects when no link exists. When a link exists, type 202 only refreshes the views,
		// while 204 and above power on again and read the card id.
		btn_sh.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (connection_type == 202)
				{
					if (LNTReData.business == null || !LNTReData.business.bleState())
					{// 手表没有连接上时
						connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
						WatchUtil.connectWatch(ConnectionActivity.this, mHandler);
					}
					else
					{// 手环连接上
						setElectricQuantity("");
						lntsdk_sh_view.setVisibility(View.VISIBLE);
						line_layout.setVisibility(View.GONE);
						String cardNum = "";
						if (!TextUtils.isEmpty(LNTReData.wq_ljid))
						{
							cardNum = LNTReData.wq_ljid.substring(LNTReData.wq_ljid.length() - 10, LNTReData.wq_ljid.length());
						}
						lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + cardNum);
						btn_layout.setVisibility(View.VISIBLE);
						btn_sh_layout.setVisibility(View.GONE);
					}
				}
				else if (connection_type == 204)
				{
					if (!mConnectImplUtil.linkLoveConnectState())
					{
						linkLove();
					}
					else
					{
						connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
						getLinkLoveCardId();
					}
				}
				else if (connection_type > 204)
				{
					if (!mConnectImplUtil.connectState())
					{
						bleLink();
					}
					else
					{
						connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
						getBleCardId();
					}
				}
			}
		});
		// The fuller listeners take over: NFC replenish checks the card first, unbinding asks first,
		// and the band's connect button searches again. The relieve and connect listeners above
		// still serve the other types.
		nfcaddrecharge.setOnClickListener(new NfcClickListener(this));
		if (connection_type == 200 || connection_type == 204)
		{
			relieve_bundle.setOnClickListener(new UnbindClickListener(this));
		}
		if (connection_type == 200)
		{
			btn_sh.setOnClickListener(new FindDeviceClickListener(this));
		}
	}

	private void setConnectionType()
	{
		// Each branch either starts a connection or reuses one. For 204 and above, a live link
		// with a cached card id is shown directly; a live link without an id only reads the card
		// again.
		if (connection_type == 200)
		{
			linkBluetooth();
		}
		else if (connection_type == 201)
		{
			linkNfc();
		}
		else if (connection_type == 202)
		{
			linkWatch();
		}
		else if (connection_type == 203)
		{
			linkOma();
		}
		else if (connection_type == 204)
		{
			if (!mConnectImplUtil.linkLoveConnectState())
			{
				linkLove();
			}
			else
			{
				if (!TextUtils.isEmpty(LNTReData.linklove_ljid))
				{
					setLinkLoveView(LNTReData.linklove_ljid);
				}
				else
				{
					connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
					getLinkLoveCardId();
				}
			}
		}
		else if (connection_type > 204)
		{
			if (!mConnectImplUtil.connectState())
			{
				bleLink();
			}
			else
			{
				if (!TextUtils.isEmpty(LNTReData.ble_ljid))
				{
					setBleView(LNTReData.ble_ljid);
				}
				else
				{
					connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
					getBleCardId();
				}
			}
		}
		else
		{
			// Unknown types, including the default 0, report lntsdk_interface_return and close.
			String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_interface_return"));
			if (rechargeCallback != null)
			{
				rechargeCallback.onFail(text);
			}
			finish();
		}
	}

	/**
	 * 手环、手表及OMA相关的消息处理
	 */
	Handler mHandler = new Handler()
	{

		// Receives band, OMA and watch results on the main thread. Like handler, it swallows any
		// exception raised by a branch.
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.what)
				{
					// Power-on succeeded; the first query command goes out with count 0.
					case Const.OPEN_SUCCESS:
						PowerUtil.Transmission(zl_str[0], mHandler, activity, ConnectionActivity.this, "query", 0);
						break;
					case Const.TRANSMISSION_SUCCESS:
						// Trace: count starts at 1. The first success sends zl_str[1] and sets
						// count to 2. The second success resets count to 1 and shows the last ten
						// characters of sh_ljid, which needs at least ten characters at that
						// point.
						if (count == 1)
						{
							PowerUtil.Transmission(zl_str[1], mHandler, activity, ConnectionActivity.this, "query", count);
							count++;
						}
						else
						{
							count = 1;
							lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + LNTReData.sh_ljid.substring(LNTReData.sh_ljid.length() - 10, LNTReData.sh_ljid.length()));
							lntsdk_sh_view.setVisibility(View.VISIBLE);
							line_layout.setVisibility(View.GONE);
							connectTypeDialogDismiss();
						}
						break;
					case Const.TRANSMISSION_FAIL:
						connectTypeDialogDismiss();
						AnimationDrawable mAnimationDrawable = (AnimationDrawable) findViewById(getResources().getIdentifier("sh_img_shouhuan", "id", getPackageName())).getBackground();
						mAnimationDrawable.stop();
						break;
					// Each OPEN_FAIL requests power-on again straight away.
					case Const.OPEN_FAIL: // 上电失败
						LNTReData.LntLog("LNT", getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_power_on_fail")));
						PowerUtil.PowerOn(ConnectionActivity.this, mHandler, activity);
						break;
					case Const.ORDER_PAY_GONE:// 隐藏订单界面
						setOrderViewGone();
						break;
					case Const.ORDER_PAY_VISIBLE:// 显示订单界面
						setOrderViewVisible();
						break;
					// Opens the OMA channel and sends both commands; an exception means the phone
					// lacks support, so the screen closes.
					case Const.OMA_CONNECT:// OMA打开通道
						try
						{
							OMAUtil.openCommunication();
							OMAUtil.sendTransmit(mHandler, zl_str);
						}
						catch (Exception e)
						{
							Toast.makeText(ConnectionActivity.this, "此手机暂不支持该功能", Toast.LENGTH_LONG).show();
							ConnectionActivity.this.finish();
						}
						break;
					// The device id read reports to handler, not mHandler, so WATCH_GET_DEVICEID
					// and its failure are handled there. A link that is not up asks the user to
					// open the watch app, and onResume reconnects on return.
					case Const.WATCH_CONNECT_SUCCESS:// 获取手表设备信息
						if (LNTReData.business.bleState())
						{
							try
							{
								Map map = LNTReData.business.getDeviceInformation();
								watchDeviceName = (String) map.get("DeviceName");
								LNTReData.LntLog("WATCH", "watch device name = " + watchDeviceName);
								text_mac.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_name")) + watchDeviceName);
								WatchUtil.getDeviceId(ConnectionActivity.this, handler);
							}
							catch (Exception e)
							{

							}
						}
						else
						{
							connectTypeDialogDismiss();
							mDialogShConnect.setDialogText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_watch_not_connect_open_watch_app")));
							mDialogShConnect.setDialogListener(new DialogListener()
							{

								@Override
								public void positive(Object... mValue)
								{
									isStartWatchApp = true;
									WatchUtil.startWatchApp(ConnectionActivity.this);
								}

								@Override
								public void negative()
								{
									LNTReData.business = null;
									ConnectionActivity.this.finish();
								}
							});
							mDialogShConnect.show();
						}
						break;
					case Const.WATCH_CONNECT_FAIL:
						connectTypeDialogDismiss();
						showToast(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_watch_connect_fail")));
						break;
					// Reply for OMA: the first 16 characters of tc_log[1] are the card id saved as
					// "oma_lj_cardid", and its last ten are shown. For example a 20-character
					// reply keeps characters 0 to 15 and shows 6 to 15. The channel is closed
					// afterwards.
					case 304:
						if (!TextUtils.isEmpty(LNTReData.tc_log[1]) && LNTReData.tc_log[1].length() > 10)
						{
							String card_id = LNTReData.tc_log[1];
							String card_id_16 = card_id.substring(0, 16);
							// 手环绑定卡号
							LNTReData.oma_ljid = card_id_16;
							card_id = card_id_16.substring(card_id_16.length() - 10, card_id_16.length());
							lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + card_id);
							// 手环绑定卡号保存shareprfernce
							LNTReData.putString("oma_lj_cardid", LNTReData.oma_ljid);
							setOmaOrderView();
							OMAUtil.closeCommunication();
						}
						break;
					case 305:
						Toast.makeText(ConnectionActivity.this, "此手机暂不支持该功能", Toast.LENGTH_LONG).show();
						break;
				}
			}
			catch (Exception ex)
			{
			}
		}

	};

	/**
	 * 查找手环设备
	 * 
	 * @param mac
	 */
	final void findDevice(String mac)
	{
		// Runs the band search. Callbacks come on another thread and switch to the UI with
		// runOnUiThread. On success the band address is saved as "mac" and PowerUtil.PowerOn is
		// called, whose result arrives in mHandler.
		String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_now_connection_sh"));
		connectTypeDialogShow(text);

		final QuinticCallback<QuinticDevice> quintic_callback = new QuinticCallback<QuinticDevice>()
		{
			@Override
			public void onComplete(final QuinticDevice device)
			{
				super.onComplete(device);
				if (activity != null)
				{
					LNTReData.device = device;
					runOnUiThread(new Runnable()
					{
						@SuppressLint("NewApi")
						public void run()
						{
							// With no saved MAC this is a first binding: the band's LED is lit and
							// the user confirms. Declining scans again with an empty address.
							if (TextUtils.isEmpty(MAC))
							{
								PowerUtil.led_show(activity, LNTReData.device);
								connectTypeDialogDismiss();
								mDialogShConnect.setDialogListener(new DialogListener()
								{

									@Override
									public void positive(Object... mValue)
									{

										AnimationDrawable mAnimationDrawable = (AnimationDrawable) findViewById(getResources().getIdentifier("sh_img_shouhuan", "id", getPackageName())).getBackground();
										mAnimationDrawable.start();
										btn_layout.setVisibility(View.VISIBLE);
										relieve_bundle.setVisibility(View.VISIBLE);
										btn_sh_layout.setVisibility(View.GONE);
										LNTReData.MAC = LNTReData.device.getAddress().trim();
										text_mac.setText("MAC: " + LNTReData.MAC);
										LNTReData.putString("mac", LNTReData.MAC);
										String text = getResources().getString(CPResourceUtil.getStringId(ConnectionActivity.this, "lntsdk_now_loading"));
										connectTypeDialogShow(text);
										PowerUtil.PowerOn(ConnectionActivity.this, mHandler, activity);
									}

									@Override
									public void negative()
									{
										findDevice("");

									}
								});
								String text = getResources().getString(CPResourceUtil.getStringId(ConnectionActivity.this, "lntsdk_connection_hint"));
								mDialogShConnect.setDialogText(text);
								mDialogShConnect.show();
							}
							else
							{
								AnimationDrawable mAnimationDrawable = (AnimationDrawable) findViewById(getResources().getIdentifier("sh_img_shouhuan", "id", getPackageName())).getBackground();
								mAnimationDrawable.start();
								btn_layout.setVisibility(View.VISIBLE);
								btn_sh_layout.setVisibility(View.GONE);
								relieve_bundle.setVisibility(View.VISIBLE);
								LNTReData.MAC = LNTReData.device.getAddress().trim();
								text_mac.setText("MAC: " + LNTReData.MAC);
								LNTReData.putString("mac", LNTReData.MAC);
								String text = getResources().getString(CPResourceUtil.getStringId(ConnectionActivity.this, "lntsdk_now_loading"));
								connectTypeDialogShow(text);
								PowerUtil.PowerOn(ConnectionActivity.this, mHandler, activity);
							}
						}
					});
				}
			}

			@Override
			public void onError(QuinticException e)
			{
				super.onError(e);
				// On timeout the user can retry with the same MAC or give up, which reports
				// lntsdk_connection_fail and closes.
				if (activity != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							connectTypeDialogDismiss();
							String text = getResources().getString(CPResourceUtil.getStringId(ConnectionActivity.this, "lntsdk_connection_timeout"));
							mDialogShConnect.setDialogText(text);
							mDialogShConnect.setDialogListener(new DialogListener()
							{

								@Override
								public void positive(Object... mValue)
								{
									findDevice(MAC);
								}

								@Override
								public void negative()
								{
									connectTypeDialogDismiss();
									String text = getResources().getString(CPResourceUtil.getStringId(ConnectionActivity.this, "lntsdk_connection_fail"));
									if (rechargeCallback != null)
									{
										rechargeCallback.onFail(text);
									}
									ConnectionActivity.this.finish();
								}
							});
							mDialogShConnect.show();
						}
					});
				}
			}

			@Override
			public void onProgress(int value)
			{
				super.onProgress(value);
			}
		};
		LNTReData.LntLog("LNT", "连接地址：" + mac);
		// A null or empty address searches for any band.
		if (mac != null && !mac.isEmpty())
		{
			LNTReData.quinticDeviceFactory.findDevice(mac, quintic_callback);
		}
		else
		{
			LNTReData.quinticDeviceFactory.findDevice(quintic_callback);
		}
	}

	@SuppressLint("NewApi")
	private boolean setBluetooth()
	{
		// Returns true only when Bluetooth is already on. SDK versions below 18 and a missing
		// adapter report failure and finish. When the adapter is off, this returns false and the
		// connection resumes later through BLUETOOTH_ISOPEN.
		boolean isOpen = false;
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// 考虑到操作系统版本可能会在4.3的情况下，所以需要判断是否大于4.3
		if (LNTReData.getSDKVersionNumber() < 18)
		{
			String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_vesion_to_low"));
			showToast(text);
			if (rechargeCallback != null)
			{
				rechargeCallback.onFail(text);
			}
			finish();
		}
		// 判断当前设备是否支持低能耗蓝牙技术
		else if (mBluetoothAdapter == null)
		{
			String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_no_bludtooth"));
			showToast(text);
			if (rechargeCallback != null)
			{
				rechargeCallback.onFail(text);
			}
			finish();
		}
		else if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
		{
			if (!mBluetoothAdapter.isEnabled())
			{
				String text = getResources().getString(CPResourceUtil.getStringId(this, "lntskd_bludtooth_sh_start"));
				if (connection_type == 202)
				{
					text = getResources().getString(CPResourceUtil.getStringId(this, "lntskd_bludtooth_wq_start"));
				}
				mDialogShConnect.setDialogText(text);
				mDialogShConnect.setDialogListener(new DialogListener()
				{

					@Override
					public void positive(Object... mValue)
					{
						connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_now_open_bt")));
						// After asking the adapter to turn on, a thread polls isEnabled and sends
						// BLUETOOTH_ISOPEN to handler once, as soon as it reports true.
						mBluetoothAdapter.enable();

						// 等待蓝牙开启后通知重新连接
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
								BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
								boolean isOpen = false;
								while (true)
								{
									if (mBluetoothAdapter.isEnabled())
									{
										LNTReData.LntLog("LNT", "msg.what = 202");
										isOpen = true;
										Message msg = new Message();
										msg.what = Const.BLUETOOTH_ISOPEN;
										handler.sendMessage(msg);
										break;
									}
									else if (isOpen)
									{
										break;
									}
								}
							}
						}).start();
					}

					@Override
					public void negative()
					{
						// Declining to turn on Bluetooth reports lntsdk_connection_fail and
						// closes.
						String text = getResources().getString(CPResourceUtil.getStringId(ConnectionActivity.this, "lntsdk_connection_fail"));
						if (rechargeCallback != null)
						{
							rechargeCallback.onFail(text);
						}
						ConnectionActivity.this.finish();
					}
				});
				mDialogShConnect.show();

			}
		}
		else
		{
			isOpen = true;
		}
		return isOpen;
	}

	/**
	 * 设置订单界面
	 */
	private void setOrderView()
	{
		// Uses the same "<16-character id><count>" form as onResume, but reads "nfc_orderCount",
		// compares with nfc_ljid and drives the NFC order marker. A null, empty or 16-character
		// value hides it.
		String shOrderRecharge = LNTReData.mShared.getString("nfc_orderCount", null);
		LNTReData.LntLog("LNT", "shOrderRecharge = " + shOrderRecharge);
		if (shOrderRecharge == null || shOrderRecharge.isEmpty() || shOrderRecharge.length() <= 16)
		{
			lntsdk_order_count_nfc.setVisibility(View.GONE);
		}
		else
		{
			String sLogicalID = shOrderRecharge.substring(0, 16);
			String sCount = shOrderRecharge.substring(16, shOrderRecharge.length());
			if ((sLogicalID.equalsIgnoreCase(LNTReData.nfc_ljid)) && (Integer.parseInt(sCount) > 0))
			{
				lntsdk_order_count_nfc.setText("*");
				lntsdk_order_count_nfc.setVisibility(View.VISIBLE);
			}
			else
			{
				lntsdk_order_count_nfc.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 隐藏对话框
	 */
	final void connectTypeDialogDismiss()
	{
		// Safe to call when nothing is showing, so failure paths call it without checking.
		if (mDialogWaitNfc.isShowing())
		{
			mDialogWaitNfc.dismiss();
		}
	}

	/**
	 * Only types 200, 202, 204 and 201 show the dialog. For 203 and above 204 it shows nothing,
	 * and their dismiss calls do nothing.
	 */
	final void connectTypeDialogShow(String str)
	{
		if (connection_type == 200 || connection_type == 202 || connection_type == 204)
		{
			mDialogWaitNfc.dialogShow(str + "请稍候...");
		}
		else if (connection_type == 201)
		{
			mDialogWaitNfc.dialogShow(str + "请勿移开卡片");
		}
	}

	final void startRechargeActivity(String type)
	{
		// The current type goes along with the intent. Finishing here means back does not return
		// to this screen.
		Intent intent = new Intent(ConnectionActivity.this, RechargeActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("connection_type", connection_type);
		startActivity(intent);
		ConnectionActivity.this.finish();
	}

	/**
	 * NFC是否开启
	 */
	private void nfcIsOpen()
	{
		// 判断是否支持NFC
		if (mNfcUtil.isSupportNFCFunction())
		{
			// NFC supported but off shows the open-NFC dialog once. NFC on dismisses it, prepares
			// foreground dispatch and, when no tag is held yet, shows the placement dialog.
			// Unsupported NFC only shows a toast.
			if (!mNfcUtil.isNFCFFunctionOpen())
			{
				if (!mDialogOpenNfc.isShowing())
				{
					mDialogOpenNfc.show();
				}
			}
			else
			{
				if (mDialogOpenNfc.isShowing())
				{
					mDialogOpenNfc.dismiss();
				}
				mNfcAdapter = mNfcUtil.getNfcAdapter();
				mPendingIntent = mNfcUtil.getmPendingIntent(this.getClass());
				if (null == LNTReData.nfc)
				{
					mDialogView.show();
				}
			}
		}
		else
		{
			showToast(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_not_support_nfc")));
		}
	}

	/**
	 * 提示
	 * 
	 * @param str
	 */
	final void showToast(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Back or Home clears the same state as the close icon before finishing, so the next visit
	 * starts with no NFC tag or watch session held.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// NFC设置成安全退出防止直接被返回键断开连接
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
		{
			LNTReData.nfc = null;
			if (null != LNTReData.business)
			{
				LNTReData.business = null;
			}
			if (connection_type == 204 && !mDialogWaitNfc.isShowing() && mConnectImplUtil.linkLoveConnectState())
			{
				mConnectImplUtil.closeLinkLoveConnect(ConnectionActivity.this);
			}
			LNTReData.isFirst = true;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One second after the pull, type 200 searches again and stops the band animation. Type 202
	 * reconnects only if Bluetooth is already on. Other types only end the refresh.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view)
	{
		lntsdk_pull_refresh_view.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				/**** 下拉刷新的一些操作 ****/
				lntsdk_pull_refresh_view.onHeaderRefreshComplete();
				if (connection_type == 200)
				{
					findDevice(MAC);
					AnimationDrawable mAnimationDrawable = (AnimationDrawable) findViewById(getResources().getIdentifier("sh_img_shouhuan", "id", getPackageName())).getBackground();
					mAnimationDrawable.stop();
				}
				else if (connection_type == 202)
				{
					if (setBluetooth())
					{
						WatchUtil.connectWatch(ConnectionActivity.this, mHandler);
					}
				}
			}
		}, 1000);
	}

	/**
	 * Nothing to load; the footer refresh is closed at once.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view)
	{
		lntsdk_pull_refresh_view.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				/**** 加载更多的一些操作 ****/
				lntsdk_pull_refresh_view.onFooterRefreshComplete();
			}
		}, 0);
	}

	/*
	 * 结束回调：通知失败并关闭页面
	 */
	@Override
	public void onFinish()
	{
		// Reports lntsdk_connect_fail to the outside callback and closes the screen.
		if (rechargeCallback != null)
		{
			rechargeCallback.onFail(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_fail")));
		}
		finish();
	}

	/**
	 * 手表应用安装提示
	 */
	@Override
	public void onShow()
	{
		// Tells the user the watch app is installed. Confirming checks the package again through
		// PayControl before connecting.
		mDialogShConnect.setDialogText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_watch_install_already")));
		mDialogShConnect.setDialogListener(new DialogListener()
		{
			@Override
			public void positive(Object... mValue)
			{
				if (pay.checkUpdateInfo("com.garbebex.sharkeyII"))
				{
					WatchUtil.connectWatch(ConnectionActivity.this, mHandler);
				}
			}

			@Override
			public void negative()
			{
				ConnectionActivity.this.finish();
			}
		});
		mDialogShConnect.show();
	}

	/**
	 * 获取电量
	 * 
	 * @param type
	 */
	private void setElectricQuantity(String type)
	{
		// Levels 1 to 4 set the matching icon and call setPage, which can leave the screen. Level
		// 0 shows the empty icon without moving on, and -1 hides the icon with a toast. Other
		// values change nothing but the stored level.
		if (LNTReData.business != null)
		{
			int electric = LNTReData.business.getElectricQuantity();
			electricQuantity = electric;
			LNTReData.LntLog("WATCH", "Watch Electric = " + electric);
			if (electric == -1)
			{
				showToast(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_sh_get_battery_fail")));
				img_electric_quantity.setVisibility(View.INVISIBLE);
			}
			else if (electric == 0)
			{
				img_electric_quantity.setVisibility(View.VISIBLE);
				img_electric_quantity.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_battey_remaining_0"));
			}
			else if (electric == 1)
			{
				img_electric_quantity.setVisibility(View.VISIBLE);
				img_electric_quantity.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_battey_remaining_1"));
				setPage(type);
			}
			else if (electric == 2)
			{
				img_electric_quantity.setVisibility(View.VISIBLE);
				img_electric_quantity.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_battey_remaining_2"));
				setPage(type);
			}
			else if (electric == 3)
			{
				img_electric_quantity.setVisibility(View.VISIBLE);
				setPage(type);
				img_electric_quantity.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_battey_remaining_3"));
			}
			else if (electric == 4)
			{
				img_electric_quantity.setVisibility(View.VISIBLE);
				setPage(type);
				img_electric_quantity.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_battey_remaining_4"));
			}
		}
	}

	// 调整页面
	private void setPage(String type)
	{
		// An empty type, used for display-only reads, matches neither branch and stays on this
		// screen.
		if (type.equals("add_recharge"))
		{
			// 获取开发者传入的用户ID
			LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}", "2" });
			startRechargeActivity("add_recharge");
		}
		else if (type.equals("recharge"))
		{// 充值
			startRechargeActivity("recharge");
		}
	}

	/**
	 * 设置订单显示
	 */
	private void setOrderViewVisible()
	{
		// The marker is a "*" next to the band or watch card, with the prompt row shown beside it.
		lntsdk_order_count.setText("*");
		lntsdk_order_count.setVisibility(View.VISIBLE);
		lntsdk_bc_prompt.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置订单隐藏
	 */
	private void setOrderViewGone()
	{
		lntsdk_order_count.setVisibility(View.GONE);
		lntsdk_bc_prompt.setVisibility(View.GONE);
	}

	/**
	 * 设置连接方式对应编码
	 * 
	 * @param connect_type
	 */
	private void setConnectType(int connect_type)
	{
		// Maps the type to the code stored in LNTReData.connecttype: 200 gives "1", 201 gives "2",
		// 202, 204 and above 204 give "3", and 203 gives "4". Other values leave the previous code
		// in place.
		LNTReData.connect_type = connect_type;
		if (connect_type == 200)
		{
			LNTReData.connecttype = "1";
		}
		else if (connect_type == 201)
		{
			LNTReData.connecttype = "2";
		}
		else if (connect_type == 202)
		{
			LNTReData.connecttype = "3";
		}
		else if (connect_type == 203)
		{
			LNTReData.connecttype = "4";
		}
		else if (connect_type == 204)
		{
			LNTReData.connecttype = "3";
		}
		else if (connect_type > 204)
		{
			LNTReData.connecttype = "3";
		}
	}

	/**
	 * 跳转到登陆界面
	 */
	final void login()
	{
		// The callback sets LNTReData.userid from userName and records "Login_success"; State and
		// userId are not read here.
		LoginUtil.login(this, false, "", new LoginCallbackInterface()
		{
			@Override
			public void onLoginState(boolean State, String userId, String userName)
			{
				LNTReData.userid = userName;
				LNTReData.putString("Login_success", "true");
			}
		});
	}

	/**
	 * 设置连接类型的编码
	 */
	private void setConnectTypeCode()
	{
		// Same mapping as setConnectType, taken from the field; onCreate calls it again before
		// login when no user is set.
		LNTReData.connect_type = connection_type;
		if (connection_type == 200)
		{
			LNTReData.connecttype = "1";
		}
		else if (connection_type == 201)
		{
			LNTReData.connecttype = "2";
		}
		else if (connection_type == 202)
		{
			LNTReData.connecttype = "3";
		}
		else if (connection_type == 203)
		{
			LNTReData.connecttype = "4";
		}
		else if (connection_type == 204)
		{
			LNTReData.connecttype = "3";
		}
		else if (connection_type > 204)
		{
			LNTReData.connecttype = "3";
		}
	}

	/**
	 * 读取注册参数
	 * 
	 * @param intent
	 */
	private void registerApp(Intent intent)
	{
		intent.getStringExtra("packagename");
		intent.getStringExtra("appmd5");
		intent.getStringExtra("sign");
	}

	/*
	 * 关闭接口时调用
	 */
	@Override
	public void onClose()
	{
		// Drops the watch and band references so the next visit connects again.
		if (null != LNTReData.business)
		{
			LNTReData.business = null;
		}
		if (null != LNTReData.device)
		{
			LNTReData.device = null;
		}
	}

	private void setOmaOrderView()
	{
		// Same check as setOrderView, but against "oma_orderCount" and oma_ljid; the result also
		// drives the NFC-area marker.
		String shOrderRecharge = LNTReData.mShared.getString("oma_orderCount", null);
		if (shOrderRecharge == null || shOrderRecharge.isEmpty() || shOrderRecharge.length() <= 16)
		{
			lntsdk_order_count_nfc.setVisibility(View.GONE);
		}
		else
		{
			String sLogicalID = shOrderRecharge.substring(0, 16);
			String sCount = shOrderRecharge.substring(16, shOrderRecharge.length());
			if ((sLogicalID.equalsIgnoreCase(LNTReData.oma_ljid)) && (Integer.parseInt(sCount) > 0))
			{
				lntsdk_order_count_nfc.setText("*");
				lntsdk_order_count_nfc.setVisibility(View.VISIBLE);
			}
			else
			{
				lntsdk_order_count_nfc.setVisibility(View.GONE);
			}
		}
	}

	// 联接蓝牙
	private void linkBluetooth()
	{
		// An already held device is reused and only its saved MAC is shown. Otherwise the search
		// starts once Bluetooth is on.
		img_electric_quantity.setVisibility(View.GONE);
		img_shouhuan.setBackgroundResource(CPResourceUtil.getAnimId(this, "lntsdk_connection"));
		String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_title_sh"));
		lntsdk_connect_title.setText(text);
		lntsdk_nfc_view.setVisibility(View.GONE);
		MAC = LNTReData.mShared.getString("mac", "");
		if (LNTReData.device == null)
		{
			if (setBluetooth())
			{
				findDevice(MAC);
			}
		}
		else
		{
			lntsdk_sh_view.setVisibility(View.VISIBLE);
			line_layout.setVisibility(View.GONE);
			MAC = LNTReData.mShared.getString("mac", "");
			text_mac.setText("MAC: " + MAC);
		}
		relieve_bundle.setVisibility(View.VISIBLE);
	}

	// 联接NFC
	private void linkNfc()
	{
		// Only arranges the views; the NFC check itself runs in init.
		relieve_bundle.setVisibility(View.GONE);
		lntsdk_connect_title.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_nfc_charge")));
		line_layout.setVisibility(View.GONE);
		lntsdk_sh_view.setVisibility(View.GONE);
		lntsdk_nfc_view.setVisibility(View.VISIBLE);
	}

	// 联接手表
	private void linkWatch()
	{
		img_electric_quantity.setVisibility(View.VISIBLE);
		img_shouhuan.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_account_main_watch"));
		lntsdk_nfc_view.setVisibility(View.GONE);
		relieve_bundle.setVisibility(View.GONE);
		lntsdk_connect_title.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_watch")));
		// Goes on only when PayControl finds the watch app package. An existing session shows
		// battery, name and order marker; otherwise the connection starts once Bluetooth is on.
		if (pay.checkUpdateInfo("com.garbebex.sharkeyII"))
		{
			if (LNTReData.business == null)
			{
				if (setBluetooth())
				{
					String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_now_connection_sh"));
					connectTypeDialogShow(text);
					WatchUtil.connectWatch(ConnectionActivity.this, mHandler);
				}
			}
			else
			{
				setElectricQuantity("");
				lntsdk_sh_view.setVisibility(View.VISIBLE);
				line_layout.setVisibility(View.GONE);
				/**** 控制手表订单是否显示 ****/
				if (LNTReData.order_pay_view)
				{
					setOrderViewVisible();
				}
				else
				{
					setOrderViewGone();
				}
				try
				{
					Map map = LNTReData.business.getDeviceInformation();
					watchDeviceName = (String) map.get("DeviceName");
					text_mac.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_name")) + watchDeviceName);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	// 连接OMA
	private void linkOma()
	{
		// Starts the OMA connection; its messages arrive in mHandler, and an exception means the
		// phone lacks support, so the screen closes.
		setViewOmaorLinkLove();
		try
		{
			OMAUtil.connect(this, mHandler);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "此手机暂不支持该功能", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// 连接LinkLove手环
	private void linkLove()
	{
		// Connects using the address saved as "linklove_mac". An empty address fails at once only
		// when a callback is registered; otherwise the connection is tried with it. A successful
		// result saves the returned address and reads the card id.
		img_electric_quantity.setVisibility(View.VISIBLE);
		img_shouhuan.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_linklove"));
		lntsdk_nfc_view.setVisibility(View.GONE);
		relieve_bundle.setVisibility(View.GONE);
		lntsdk_connect_title.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_smart_band")));
		if (setBluetooth())
		{
			connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
			LNTReData.LINKLOVE_MAC = LNTReData.mShared.getString("linklove_mac", "");
			if (rechargeCallback != null && TextUtils.isEmpty(LNTReData.LINKLOVE_MAC))
			{
				rechargeCallback.onFail(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_no_not_null")));
				finish();
				return;
			}
			LNTReData.connectFactoryImpl.connection(this, LNTReData.LINKLOVE_MAC, new ConnectReturnImpl()
			{

				@Override
				public void connectResult(final boolean connect, final String mac)
				{
					// The result may arrive off the main thread, so view work is moved to the UI
					// with runOnUiThread.
					Log.i("LNT", "connect = " + connect);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (connect)
							{
								LNTReData.putString("linklove_mac", mac);
								LNTReData.LINKLOVE_MAC = mac;
								// 手环上电并获取卡号
								getLinkLoveCardId();
							}
							else
							{
								connectTypeDialogDismiss();
								mDialogShConnect.setDialogText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_sh_connect_fail_retry")));
								mDialogShConnect.setDialogListener(new DialogListener()
								{

									@Override
									public void positive(Object... mValue)
									{
										linkLove();
									}

									@Override
									public void negative()
									{
										if (rechargeCallback != null)
										{
											rechargeCallback.onFail(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_sh_fail")));
										}
										ConnectionActivity.this.finish();
									}
								});
								mDialogShConnect.show();
							}
						}

					});
				}
			});
		}
	}

	// 连接蓝牙手环
	private void bleLink()
	{
		// The icon is looked up as "lntsdk_ic_<type>_ble_img", for example
		// "lntsdk_ic_205_ble_img", falling back to the default band image when the id is 0. The
		// address preference is "<type>_mac", such as "205_mac".
		img_electric_quantity.setVisibility(View.VISIBLE);
		int id = CPResourceUtil.getDrawableImgId(this, "lntsdk_ic_" + connection_type + "_ble_img");
		LNTReData.LntLog("LNT", "lntsdk_" + connection_type + "_ble_img");
		if (id != 0)
		{
			img_shouhuan.setBackgroundResource(id);
		}
		else
		{
			img_shouhuan.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_linklove"));
		}
		lntsdk_nfc_view.setVisibility(View.GONE);
		relieve_bundle.setVisibility(View.GONE);
		lntsdk_connect_title.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_smart_band")));
		if (setBluetooth())
		{
			connectTypeDialogShow(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_now_connection_sh")));
			final String bleMac = LNTReData.mShared.getString(connection_type + "_mac", "");
			if (rechargeCallback != null && TextUtils.isEmpty(bleMac))
			{
				rechargeCallback.onFail(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_no_not_null")));
				finish();
				return;
			}
			// 接口方式对其他蓝牙手环进行连接
			LNTReData.connectFactoryImpl.connection(this, bleMac, new ConnectReturnImpl()
			{

				@Override
				public void connectResult(final boolean connect, final String mac)
				{
					Log.i("LNT", "connect = " + connect);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (connect)
							{
								LNTReData.putString(connection_type + "_mac", mac);
								// 手环上电并获取卡号
								getBleCardId();
							}
							else
							{
								connectTypeDialogDismiss();
								mDialogShConnect.setDialogText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_sh_connect_fail_retry")));
								mDialogShConnect.setDialogListener(new DialogListener()
								{

									@Override
									public void positive(Object... mValue)
									{
										bleLink();
									}

									@Override
									public void negative()
									{
										if (rechargeCallback != null)
										{
											rechargeCallback.onFail(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_sh_fail")));
										}
										ConnectionActivity.this.finish();
									}
								});
								// A failed show only prints the stack trace; the screen stays
								// open.
								try
								{
									mDialogShConnect.show();

								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}

					});
				}
			});
		}
	}

	// 获取cardid的线程
	private void getLinkLoveCardId()
	{
		// Power-on is called off the main thread. Success lets the connect util read the card and
		// report to powerOn; failure posts what 1.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// 再进行手环上电
				boolean isPowerOn = (boolean) (LNTReData.connectFactoryImpl.powerOn());
				if (isPowerOn)
				{
					mConnectImplUtil.getCardId(powerOn);
				}
				else
				{
					Message msg = new Message();
					msg.what = 1;
					powerOn.sendMessage(msg);
				}
			}
		}).start();
	}

	// 获取cardid的线程
	private void getBleCardId()
	{
		// Same as getLinkLoveCardId, but the reads are keyed by the current type and results go to
		// powerBleOn.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// 再进行手环上电
				boolean isPowerOn = (boolean) (LNTReData.connectFactoryImpl.powerOn());
				if (isPowerOn)// 判断手环是否上电成功
				{
					mConnectImplUtil.getBleCardId(powerBleOn, connection_type);
				}
				else
				{
					Message msg = new Message();
					msg.what = 1;
					powerBleOn.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread, so these results update views there. 310 carries the card id; 1
	 * (power-on failed) and 311 show the connected layout with " -" as the card number.
	 */
	private Handler powerOn = new Handler()
	{
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case 310:
					String cardId = (String) msg.obj;
					setLinkLoveView(cardId);
					connectTypeDialogDismiss();
					break;
				case 1:
					btn_layout.setVisibility(View.VISIBLE);
					btn_sh_layout.setVisibility(View.GONE);
					lntsdk_sh_view.setVisibility(View.VISIBLE);
					line_layout.setVisibility(View.GONE);
					img_electric_quantity.setVisibility(View.GONE);
					text_mac.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_name")) + LNTReData.LINKLOVE_MAC);
					lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + " -");
					// The unbind button appears only when LNTReData.closeConnect allows closing
					// the link.
					if (LNTReData.closeConnect)
					{
						relieve_bundle.setVisibility(View.VISIBLE);
					}
					connectTypeDialogDismiss();
					break;
				case 311:
					btn_layout.setVisibility(View.VISIBLE);
					btn_sh_layout.setVisibility(View.GONE);
					lntsdk_sh_view.setVisibility(View.VISIBLE);
					line_layout.setVisibility(View.GONE);
					img_electric_quantity.setVisibility(View.GONE);
					text_mac.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_name")) + LNTReData.LINKLOVE_MAC);
					lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + " -");
					if (LNTReData.closeConnect)
					{
						relieve_bundle.setVisibility(View.VISIBLE);
					}
					connectTypeDialogDismiss();
					break;
			}
		};
	};
	/**
	 * Mirrors powerOn for types above 204. Case 1 shows LINKLOVE_MAC, while 311 shows the address
	 * saved under "<type>_mac".
	 */
	private Handler powerBleOn = new Handler()
	{
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case 310:
					String cardId = (String) msg.obj;
					setBleView(cardId);
					connectTypeDialogDismiss();
					break;
				case 1:
					btn_layout.setVisibility(View.VISIBLE);
					btn_sh_layout.setVisibility(View.GONE);
					lntsdk_sh_view.setVisibility(View.VISIBLE);
					line_layout.setVisibility(View.GONE);
					img_electric_quantity.setVisibility(View.GONE);
					text_mac.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_name")) + LNTReData.LINKLOVE_MAC);
					lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + " -");
					if (LNTReData.closeConnect)
					{
						relieve_bundle.setVisibility(View.VISIBLE);
					}
					connectTypeDialogDismiss();
					break;
				case 311:
					btn_layout.setVisibility(View.VISIBLE);
					btn_sh_layout.setVisibility(View.GONE);
					lntsdk_sh_view.setVisibility(View.VISIBLE);
					line_layout.setVisibility(View.GONE);
					img_electric_quantity.setVisibility(View.GONE);
					text_mac.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_name")) + LNTReData.mShared.getString(connection_type + "_mac", ""));
					lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + " -");
					if (LNTReData.closeConnect)
					{
						relieve_bundle.setVisibility(View.VISIBLE);
					}
					connectTypeDialogDismiss();
					break;
			}
		};
	};

	// 线程执行完成之后回到主线程进行View显示
	final void setLinkLoveView(String cardId)
	{
		// Stores the full id before showing its last ten characters, so the id needs at least ten
		// characters. showLinkLoveOrderView runs last because it compares against the
		// linklove_ljid stored here.
		LNTReData.linklove_ljid = cardId;
		cardId = cardId.substring(cardId.length() - 10, cardId.length());
		lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + cardId);
		lntsdk_nfc_view.setVisibility(View.GONE);
		btn_layout.setVisibility(View.VISIBLE);
		img_shouhuan.setBackgroundResource(CPResourceUtil.getDrawableId(ConnectionActivity.this, "lntsdk_linklove"));
		lntsdk_connect_title.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_smart_band")));
		btn_sh_layout.setVisibility(View.GONE);
		lntsdk_sh_view.setVisibility(View.VISIBLE);
		line_layout.setVisibility(View.GONE);
		if (LNTReData.closeConnect)
		{
			relieve_bundle.setVisibility(View.VISIBLE);
		}
		img_electric_quantity.setVisibility(View.GONE);
		text_mac.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_name")) + LNTReData.LINKLOVE_MAC);
		showLinkLoveOrderView();
	}

	// 线程执行完成之后回到主线程进行View显示
	private void setBleView(String cardId)
	{
		// Only the display changes here; the order check at the end compares with
		// LNTReData.ble_ljid.
		cardId = cardId.substring(cardId.length() - 10, cardId.length());
		lntsdk_card_id.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_card_no")) + cardId);
		lntsdk_nfc_view.setVisibility(View.GONE);
		btn_layout.setVisibility(View.VISIBLE);
		int id = CPResourceUtil.getDrawableImgId(ConnectionActivity.this, "lntsdk_ic_" + connection_type + "_ble_img");
		LNTReData.LntLog("LNT", "lntsdk_" + connection_type + "_ble_img");
		if (id != 0)
		{
			img_shouhuan.setBackgroundResource(id);
		}
		else
		{
			img_shouhuan.setBackgroundResource(CPResourceUtil.getDrawableId(ConnectionActivity.this, "lntsdk_linklove"));
		}
		lntsdk_connect_title.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_smart_band")));
		btn_sh_layout.setVisibility(View.GONE);
		lntsdk_sh_view.setVisibility(View.VISIBLE);
		line_layout.setVisibility(View.GONE);
		if (LNTReData.closeConnect)
		{
			relieve_bundle.setVisibility(View.VISIBLE);
		}
		img_electric_quantity.setVisibility(View.GONE);
		text_mac.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_device_name")) + LNTReData.mShared.getString(connection_type + "_mac", ""));
		showBleOrderView();
	}

	// oma和LinkLove公共的view设置
	private void setViewOmaorLinkLove()
	{
		// The battery icon ends up INVISIBLE whatever branch runs, and the MAC and card-number
		// texts are hidden for both OMA and 204.
		img_electric_quantity.setVisibility(View.VISIBLE);
		if (connection_type == 204)
		{
			img_shouhuan.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_linklove"));
			lntsdk_connect_title.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_smart_band")));
		}
		else
		{
			img_shouhuan.setBackgroundResource(CPResourceUtil.getDrawableId(this, "lntsdk_tips_phone"));
			lntsdk_connect_title.setText(getString(CPResourceUtil.getStringId(getApplicationContext(), "lntsdk_connect_inner_card_charge")));
		}
		lntsdk_nfc_view.setVisibility(View.GONE);
		relieve_bundle.setVisibility(View.GONE);
		lntsdk_sh_view.setVisibility(View.VISIBLE);
		line_layout.setVisibility(View.GONE);
		text_mac.setVisibility(View.GONE);
		lntsdk_card_id.setVisibility(View.GONE);
		img_electric_quantity.setVisibility(View.INVISIBLE);

	}

	// 当所有的View都在UI线程显示完成之后再去获取订单是否显示
	private void showLinkLoveOrderView()
	{
		// Uses "lk_orderCount" against linklove_ljid, in the same "<16-character id><count>" form
		// as onResume.
		String shOrderRecharge = LNTReData.mShared.getString("lk_orderCount", "");
		String cardNum = LNTReData.linklove_ljid;
		if (!TextUtils.isEmpty(shOrderRecharge) && shOrderRecharge.length() > 16)
		{
			String sLogicalID = shOrderRecharge.substring(0, 16);
			String sCount = shOrderRecharge.substring(16, shOrderRecharge.length());
			LNTReData.LntLog("LNT", "sCount = " + sCount);
			if (sLogicalID.equalsIgnoreCase(cardNum) && Integer.parseInt(sCount) > 0)
			{
				setOrderViewVisible();
			}
			else
			{
				setOrderViewGone();
			}
		}
		else
		{
			setOrderViewGone();
		}
	}

	// 当所有的View都在UI线程显示完成之后再去获取订单是否显示
	private void showBleOrderView()
	{
		// The key depends on the type, for example "205_orderCount" for type 205, and is compared
		// with ble_ljid.
		String shOrderRecharge = LNTReData.mShared.getString(connection_type + "_orderCount", "");
		String cardNum = LNTReData.ble_ljid;
		if (!TextUtils.isEmpty(shOrderRecharge) && shOrderRecharge.length() > 16)
		{
			String sLogicalID = shOrderRecharge.substring(0, 16);
			String sCount = shOrderRecharge.substring(16, shOrderRecharge.length());
			LNTReData.LntLog("LNT", "sCount = " + sCount);
			if (sLogicalID.equalsIgnoreCase(cardNum) && Integer.parseInt(sCount) > 0)
			{
				setOrderViewVisible();
			}
			else
			{
				setOrderViewGone();
			}
		}
		else
		{
			setOrderViewGone();
		}
	}

}
