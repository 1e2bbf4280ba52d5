/*
 * Loads an amount chosen on a spinner onto a card. It exchanges packets with a server through
 * LNTReHttpClient and relays the card commands in each reply over the phone's NFC (type 201),
 * PowerUtil (200), WatchUtil (202), OMAUtil (203) or connectFactoryImpl with ConnectImplUtil (204
 * and above). Server and PowerUtil results arrive on mHandler and multi-command sends for 202 and
 * up on handler; each step sets the static message_type, rebuilds tc_byte, sends it and, once the
 * card has answered, posts the next request, so the chain runs login, order creation, external
 * payment, then load init, load and submit with progress 25, 50, 75 and 100. With the
 * "add_recharge" type extra it instead reads the card, lists unfinished orders and reloads the
 * chosen one once its card number matches. Every step reads and overwrites the static LNTReData
 * fields (post_input, tc_log, expect_return, nfc, the card ids), and failures lead to a retry
 * dialog, a complaint screen or a return to ConnectionActivity.
 */
package com.evvonix.rechargelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvonix.nfclibrary.NfcLogicalNo;
import com.evvonix.rechargelibrary.adapter.ListViewsAdapter;
import com.evvonix.rechargelibrary.entity.OrderQuery;
import com.evvonix.rechargelibrary.entity.Recharge;
import com.evvonix.rechargelibrary.entity.RechargeInit;
import com.evvonix.rechargelibrary.http.LNTReHttpClient;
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
import com.evvonix.rechargelibrary.util.TimeDataUtil;
import com.evvonix.rechargelibrary.util.ToastUtil;
import com.evvonix.rechargelibrary.util.Verification;
import com.evvonix.rechargelibrary.util.WatchUtil;
import com.evvonix.rechargelibrary.view.DialogCollections;
import com.evvonix.rechargelibrary.view.DialogListener;
import com.evvonix.rechargelibrary.view.DialogView;
import com.evvonix.rechargelibrary.view.DialogWaitNfc;

import java.util.List;
import java.util.Map;

/**
 * Launched with the int extra "connection_type" and the string extra "type"; the latter must be
 * present, because viewType and many later branches call equals on view_type.
 */
public class RechargeActivity extends Activity {

	private Spinner mSpinner;
	private Button mButton;
	private ImageView mImageView;
	private ImageView lntsdk_recharge_break_image;
	private TextView lntsdk_hint_one;
	private TextView lntsdk_hint_two;
	private LinearLayout view_bc;
	private LinearLayout view_cz;
	private ListView bc_list;
	/**
	 * "add_recharge" switches the screen to the unfinished-order list; any other value shows the
	 * amount spinner.
	 */
	private String view_type;
	private LNTReHttpClient mLNTReHttpClient;
	/**
	 * Links the payment screen opened in ORDERS_REQUEST_RETURN_CODE to its outcome in
	 * onActivityResult.
	 */
	protected static final int REQUEST_CODE = 100;
	/**
	 * Chooses the transport for every card exchange. When the extra is absent it is 0, and neither
	 * the recharge button nor the wait dialog reacts to that value.
	 */
	private int connection_type;
	/**
	 * Result of PayControl.checkUpdateInfo in sendRequest; an amount is sent only when it is true.
	 */
	public boolean checkPayControl = false;
	/**
	 * Commands for the current step, rebuilt from each server reply by tore2byte; every place that
	 * rebuilds it also reallocates LNTReData.tc_log to the same length.
	 */
	byte[][] tc_byte;
	/**
	 * Set in onCreate and cleared in onDestroy; mHandler and the two retry/complaint dialogs check
	 * it, so replies that arrive after the screen is gone are ignored.
	 */
	private Activity mActivity;
	/**
	 * Index of the command last sent on the PowerUtil path, used to log the failing command in
	 * TRANSMISSION_FAIL.
	 */
	private int message_content;
	/**
	 * Copied from LNTReData.userid in onCreate and put into the userid JSON of most requests;
	 * CPULoadInit reads LNTReData.userid directly instead.
	 */
	private String username = "";
	/**
	 * Passed only to sendTransmitByKey for the load step on types 204 and above.
	 */
	public static final String RECHARGE_KEY = "8052";
	/** 补充订单数据 */
	private List<Map<String, Object>> list_inv;
	private ListViewsAdapter listViewAdapter;
	/** 手环补单时递归使用 */
	private int content = 1;
	/** 补充订单对象 */
	private OrderQuery orderQuery;
	/**
	 * Static, so it outlives this instance. Each step sets it before sending, and every later
	 * reply, success or error, on either handler is interpreted by its current value.
	 */
	private static String message_type;
	/**
	 * Kept so OPEN_SUCCESS can send the order-lookup commands again once type 200 has powered on.
	 */
	private String[] order_recharge_toreader_json;
	/** 对话框 */
	private DialogView mDialogView;
	/**
	 * Holds "pay_success" while a paid order waits for a card; the next tap outside add_recharge
	 * then queries that order again instead of starting a new recharge, and clears it.
	 */
	private String recharge_jd = "";
	/** NFC Adapter对象 */
	private NfcAdapter mNfcAdapter;
	/** Pending Intent */
	private PendingIntent mPendingIntent;
	private NFCUtil mNfcUtil;
	/** 手环业务类 */
	private ConnectImplUtil mConnectImplUtil;
	/** 进度条对话框 */
	private DialogWaitNfc mDialogWaitNfc;

	/**
	 * One dialog is reused for every prompt. Each caller resets its text, button and listener
	 * before showing it, so a listener applies only to the prompt that set it.
	 */
	private DialogCollections mDialogShConnect;

	/**
	 * Order matters: connection_type must be read before init, which decides on NFC setup from it,
	 * and init must bind the views before setListener and viewType use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Resources are looked up by name in the running app's package at runtime, so the layout
		// and every id below must exist under these exact names.
		setContentView(getResources().getIdentifier("lntsdk_activity_recharge", "layout", getPackageName()));
		Intent intent = getIntent();
		connection_type = intent.getIntExtra("connection_type", 0);
		view_type = intent.getStringExtra("type");
		checkPayControl = false;
		mLNTReHttpClient = new LNTReHttpClient();
		mConnectImplUtil = new ConnectImplUtil();
		mActivity = this;
		username = LNTReData.userid;
		init();
		setListener();
		viewType(view_type);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// Only type 201 with NFC switched on sets mNfcAdapter in init; while the screen is in
		// front, tag intents then arrive at onNewIntent.
		if (mNfcAdapter != null) {
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
					NFCUtil.getmFilter(), NFCUtil.getmTecList());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch must end before the activity leaves the foreground; onResume enables
		// it again.
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With mActivity null, mHandler, showOrderAddRecharge and showDialogComplaintSubmit skip
		// any reply that arrives late.
		mActivity = null;
		rechargeSuccess = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home both return to ConnectionActivity with the same connection type; the event
		// is still passed on to super afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
			Intent mIntent = new Intent(this, ConnectionActivity.class);
			mIntent.putExtra("connection_type", connection_type);
			startActivity(mIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For type 201 only, it also fetches the NFC adapter and pending intent. When NFC is missing
	 * or switched off, a toast is shown and mNfcAdapter stays null, so no tag dispatch is set up.
	 */
	private void init() {
		mSpinner = (Spinner) findViewById(getResources().getIdentifier("lntsdk_spinner1", "id", getPackageName()));
		mButton = (Button) findViewById(getResources().getIdentifier("lntsdk_btn_lnt_recharge", "id", getPackageName()));
		mImageView = (ImageView) findViewById(getResources().getIdentifier("lntsdk_progress_imageview", "id", getPackageName()));
		lntsdk_recharge_break_image = (ImageView) findViewById(getResources().getIdentifier("lntsdk_recharge_break_image", "id", getPackageName()));
		view_bc = (LinearLayout) findViewById(getResources().getIdentifier("lntsdk_view_bc", "id", getPackageName()));
		view_cz = (LinearLayout) findViewById(getResources().getIdentifier("lntsdk_view_cz", "id", getPackageName()));
		bc_list = (ListView) findViewById(getResources().getIdentifier("lntsdk_bc_list", "id", getPackageName()));
		lntsdk_hint_one = (TextView) findViewById(getResources().getIdentifier("lntsdk_hint_one", "id", getPackageName()));
		lntsdk_hint_two = (TextView) findViewById(getResources().getIdentifier("lntsdk_hint_two", "id", getPackageName()));
		LNTReData.isFirst = false;
		mNfcUtil = new NFCUtil(this);
		if (connection_type == 201) {
			if (mNfcUtil.isSupportNFCFunction()) {
				if (!mNfcUtil.isNFCFFunctionOpen()) {
					showToast("lntsdk_recharge_open_nfc");
				} else {
					mNfcAdapter = mNfcUtil.getNfcAdapter();
					mPendingIntent = mNfcUtil.getmPendingIntent(getClass());
				}
			} else {
				showToast("lntsdk_no_nfc");
			}
		}
		/** 充值界面对话框弹窗 */
		mDialogView = new DialogView(RechargeActivity.this, getResources().getIdentifier("lntsdk_please", "drawable", getPackageName()), "请把卡片放在感应区！");
		/** 进度条界面 */
		mDialogWaitNfc = new DialogWaitNfc(this, getResources().getIdentifier("lntsdk_loading_blue", "anim", getPackageName()), "正在充值请勿移开卡片！");
		
		mDialogShConnect = new DialogCollections(this);
	}

	private void setListener() {
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// NFC needs a card that answers a reset. Otherwise the place-card dialog is shown,
				// and the card tap handled in handler case 0 carries on from there.
				if (connection_type == 201) {
					if (LNTReData.nfc.NfcReset()) {
						LNTReData.nfc.nfcClose();
						// cardType becomes "01" in handler case 0 after a card read and "00" in
						// case 1 after a failed read.
						if (LNTReData.cardType.equals("00")) {
							showToast("lntsdk_nfc_error");
						} else {
							queryPayControlVersion();
						}
					} else {
						mDialogView.show();
					}
				} else if (connection_type == 200
						|| connection_type == 202
						|| connection_type == 203
						|| connection_type == 204
						|| connection_type > 204) {
					queryPayControlVersion();
				}
			}
		});

		lntsdk_recharge_break_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(RechargeActivity.this, ConnectionActivity.class);
				mIntent.putExtra("connection_type", connection_type);
				startActivity(mIntent);
				finish();
			}
		});
	}

	private void viewType(String type) {
		// The order lookup begins at once. message_type "query_order" makes a server error at this
		// point return the user to ConnectionActivity (see JSON_RETRUN_CODE).
		if (type.equals("add_recharge")) {
			String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_now_query"));
			connectTypeDialogShow(text);
			message_type = "query_order";
			view_bc.setVisibility(View.VISIBLE);
			view_cz.setVisibility(View.GONE);
			// Login mode "2" is used for the order lookup, "3" by rechargeInit for a load and "4"
			// by sendRequest for a new recharge.
			LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}", "2" });
			mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "order_recharge");
		} else {
			view_bc.setVisibility(View.GONE);
			view_cz.setVisibility(View.VISIBLE);
		}
		// Only types 200, 201 and 202 get their own hint texts; other types keep what the layout
		// holds.
		if (connection_type == 201) {
			lntsdk_hint_one.setText(getResources().getIdentifier("lntsdk_nfc_recharge_hint_one", "string", getPackageName()));
			lntsdk_hint_two.setText(getResources().getIdentifier("lntsdk_nfc_recharge_hint_two", "string", getPackageName()));
		} else if (connection_type == 200
				|| connection_type == 202) {
			lntsdk_hint_one.setText(getResources().getIdentifier("lntsdk_bluetooth_recharge_hint_one", "string", getPackageName()));
			lntsdk_hint_two.setText(getResources().getIdentifier("lntsdk_bluetooth_recharge_hint_two", "string", getPackageName()));
		}
	}

	private void sendRequest() {
		PayControl pay = new PayControl(RechargeActivity.this);
		// When checkUpdateInfo returns false, nothing else happens here and no message is shown.
		checkPayControl = pay.checkUpdateInfo("com.lingnanpass.pay");
		if (checkPayControl) {
			// The spinner text is a decimal amount turned into an int of hundredths: "50" gives
			// 5000 and "0.5" gives 50. The cast truncates, so "0.005" gives 0, and no request is
			// sent.
			LNTReData.cz_cost = (int) (Double.parseDouble(mSpinner.getSelectedItem().toString()) * 100);
			if (LNTReData.cz_cost != 0) {
				String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_now_recharge"));
				connectTypeDialogShow(text);
				message_type = "recharge_request";
				System.out.println(message_type);
				LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}", "4" });
				// Step image for the order stage; orderPaySuccess switches to the next image.
				mImageView.setImageResource(getResources().getIdentifier("lntsdk_wallet_num3", "drawable", getPackageName()));
					mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_request");
			}
		}
	}

	private void queryPayControlVersion() {
		// While LNTReData.paycontrol_version is empty, a version query is posted first and
		// PAYCONTROL_VERSION_SUCCESS calls sendRequest; otherwise sendRequest runs at once.
		if (TextUtils.isEmpty(LNTReData.paycontrol_version)) {
			connectTypeDialogShow("");
			LNTReData.post_input[0] = LntCzPacketAnalyze.PayControl_Query(new String[] { "2" });
			mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "paycontrol_query");
		} else {
			sendRequest();
		}
	}

	/**
	 * Handles server, PowerUtil and payment-query results on the main thread. Every branch runs
	 * inside one try block whose catch drops any exception, so a step that throws simply stops
	 * there with no message shown.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (mActivity != null) {
					switch (msg.what) {
					// Type 200 has powered on. During the order lookup the saved order commands go
					// through sendTransmission; otherwise the first command of tc_byte is sent and
					// TRANSMISSION_SUCCESS sends the rest.
					case Const.OPEN_SUCCESS:
						LNTReData.LntLog("LNT", "上电成功");
						if (message_type.equals("order_recharge")) {
							if (connection_type == 200) {
								sendTransmission(order_recharge_toreader_json);
							}
							return;
						}
						// A fresh step starts over at command 0; tc_byte_tab is kept equal to the
						// index being sent.
						message_content = 0;
						LNTReData.tc_byte_tab = 0;
						LNTReData.LntLog("LNT", "send: " + message_content + "   " + "  " + tc_byte.length + "  " + LNTReData.formatBytes(tc_byte[message_content]));
						PowerUtil.Transmission(tc_byte[0], mHandler, mActivity, RechargeActivity.this, "", 0);
						break;
					// PowerUtil replies come one at a time and content counts them from 1. With
					// three commands: OPEN_SUCCESS sends [0]; reply 1 sends [1] and content
					// becomes 2; reply 2 sends [2] and content becomes 3; reply 3 equals the
					// length, so the next request is built and content goes back to 1.
					case Const.TRANSMISSION_SUCCESS:
						if (content > tc_byte.length) {
							return;
						}
						if (content < tc_byte.length) {
							message_content = content;
							LNTReData.tc_byte_tab = content;
							LNTReData.LntLog("LNT", "send: " + message_content + "   " + "  " + tc_byte.length + "  " + LNTReData.formatBytes(tc_byte[message_content]));
							PowerUtil.Transmission(tc_byte[message_content], mHandler, mActivity, RechargeActivity.this, "", 0);
						}
						// The last reply is in. The request built next depends on which step
						// produced these commands, as recorded in message_type.
						if (content == tc_byte.length) {
							if (message_type.equals("recharge_init_business")) {
								String reqinfo = LNTReData.get_reqinfo();
								LNTReData.LntLog("LNT", "充值初始化请求    订单号：" + LNTReData.createAutoLoadOrder_order + "   充值金额：" + LNTReData.cz_cost);
								LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadInit(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}",
										LNTReData.app_login_pki, LNTReData.createAutoLoadOrder_order, LNTReData.cz_cost + "", "01", "20", LNTReData.app_login_serial, "0",
										reqinfo });
								mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_init");
							} else if (message_type.equals("recharge_request")) {
								String reqinfo = LNTReData.get_reqinfo();
								LNTReData.post_input[0] = LntCzPacketAnalyze.CreateAutoLoadOrder(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
										LNTReData.app_login_pki, LNTReData.cz_cost + "", "00", "1", LNTReData.app_login_serial, "0", reqinfo });
								mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "orders_requesrt");
							} else if (message_type.equals("recharge_init")) {
								String reqinfo = LNTReData.get_reqinfo();
								LNTReData.LntLog("LNT", "充值请求  ");
								LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoad(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}", LNTReData.app_login_pki,
										LNTReData.app_login_serial, "0", reqinfo });
								mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_business");
							} else if (message_type.equals("recharge_business")) {
								// compareValue sets rechargeSuccess before the submit is posted,
								// and only a full match lowers the cached order count.
								if (compareValue()) {
									rechargeSuccess = true;
									cancelCacheOrders();
								} else {
									rechargeSuccess = false;
								}
								LNTReData.LntLog("LNT", "充值提交" + content);
								String reqinfo = LNTReData.get_reqinfo();
								LNTReData.LntLog("LNT", "充值提交请求  待发送 reqinfo：" + reqinfo);
								LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadSubmit(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
										LNTReData.app_login_pki, LNTReData.app_login_serial, "0", reqinfo });
								mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_submit");
							} else if (message_type.equals("order_recharge")) {
								String reqinfo = LNTReData.get_reqinfo();
								LNTReData.post_input[0] = LntCzPacketAnalyze.AcctQueryLNT(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
										LNTReData.app_login_pki, LNTReData.app_login_serial + "", "0", reqinfo, "username,cardnum,orderstep", "", "", "02", "", "" });
								mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "order_recharge_query");
							}
							content = 1;
							return;
						}
						content++;
						break;
					// In add_recharge only the wait dialog closes. Otherwise a failure in the
					// steps before the load offers the retry dialog, a failure during the load
					// offers the complaint screen, and other steps get no action here.
					case Const.TRANSMISSION_FAIL:
						LNTReData.LntLog("LNT", "send fail: " + LNTReData.formatBytes(tc_byte[message_content]));
						if (view_type.equals("add_recharge")) {
							connectTypeDialogDismiss();
						} else {
							if (message_type.equals("order_query") || message_type.equals("recharge_init_business") || message_type.equals("recharge_init")) {
								showOrderAddRecharge();
								connectTypeDialogDismiss();
							} else if (message_type.equals("recharge_business")) {
								showDialogComplaintSubmit();
								connectTypeDialogDismiss();
							}
						}
						break;
					case Const.CLOSE_SUCCESS:
						LNTReData.LntLog("LNT", "下电成功");
						break;
					case Const.CLOSE_FAIL:
						LNTReData.LntLog("LNT", "下电失败");
						break;
					case Const.OPEN_FAIL:
						connectTypeDialogDismiss();
						LNTReData.LntLog("LNT", "上电失败");
						// In add_recharge the screen closes as well; the toast is still shown.
						if (view_type.equals("add_recharge")) {
							finish();
						}
						showToast("lntsdk_open_sh_fail");
						break;
					// The order exists. Types 200 and 204 and above power the link down, then the
					// payment screen opens through the "lnt_pay" action with the order id, and its
					// outcome returns to onActivityResult.
					case Const.ORDERS_REQUEST_RETURN_CODE:
						if (connection_type == 200) {
							PowerUtil.PowerOff(RechargeActivity.this, mHandler, mActivity);
						} else if (connection_type == 204) {
							boolean flag = (Boolean) LNTReData.connectFactoryImpl.powerOff();
							Log.i("LINK", "下电状态 = " + flag);
						} else if (connection_type > 204) {
							boolean flag = (Boolean) LNTReData.connectFactoryImpl.powerOff();
							Log.i("LINK", "下电状态 = " + flag);
						}
						Intent payIntent = new Intent("lnt_pay");
						payIntent.putExtra("orderid", LNTReData.createAutoLoadOrder_order);
						startActivityForResult(payIntent, REQUEST_CODE);
						connectTypeDialogDismiss();
						break;
					// Login reply for a new recharge. Its commands go to the card, and once all
					// replies are back CreateAutoLoadOrder is posted.
					case Const.RECHARGE_RETURN_CODE:
						message_type = "recharge_request";
						String[] app_login_toreader_json = (String[]) msg.obj;
						tc_byte = LntCzPacketAnalyze.tore2byte(app_login_toreader_json);
						LNTReData.tc_log = new String[tc_byte.length];
						LNTReData.LntLog("NFC", "connection_type = " + connection_type);
						if (connection_type == 201) {
							sendNfcOrder();
						} else if (connection_type == 200) {
							// The server returned no commands: power off and report the failure;
							// the screen closes only when a callback is registered.
							if (LNTReData.tc_log.length == 0) {
								PowerUtil.PowerOff(RechargeActivity.this, mHandler, mActivity);
								showToast("lntsdk_recharge_data_error");
								connectTypeDialogDismiss();
								if (ConnectionActivity.rechargeCallback != null) {
									ConnectionActivity.rechargeCallback.onFail("平台数据出错");
									finish();
								}
							} else {
								PowerUtil.PowerOn(RechargeActivity.this, mHandler, mActivity);
							}
						} else if (connection_type == 202) {
							// Types 202 and up report through handler, which continues the chain
							// in case 304 and handles failure in case 305.
							WatchUtil.sendTransmit(handler, tc_byte.length, tc_byte);
						} else if (connection_type == 203) {
							// Any exception while opening or sending on OMAUtil shows a message
							// and closes the wait dialog.
							try {
								OMAUtil.openCommunication();
								OMAUtil.sendTransmit(handler, tc_byte);
							} catch (Exception e) {
								showToastString("此手机暂不支持该功能");
								connectTypeDialogDismiss();
							}
						} else if (connection_type == 204) {
							// Type 204 is powered off, paused 50 ms and powered on again on a new
							// thread. A failed power-on posts 1 to powerOn, so the toast runs on
							// the main thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									LNTReData.connectFactoryImpl.powerOff();
									try {
										Thread.sleep(50);
									} catch (Exception e) {
										e.printStackTrace();
									}
									boolean flag = (boolean) LNTReData.connectFactoryImpl.powerOn();
									if (flag) {
										mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
									} else {
										Message msg = new Message();
										msg.what = 1;
										powerOn.sendMessage(msg);
									}
								}
							}).start();
						} else if (connection_type > 204) {
							// Types above 204 are only powered on, with no power-off first.
							new Thread(new Runnable() {

								@Override
								public void run() {
									boolean flag = (boolean) LNTReData.connectFactoryImpl.powerOn();
									if (flag) {
										mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
									} else {
										Message msg = new Message();
										msg.what = 1;
										powerOn.sendMessage(msg);
									}
								}
							}).start();
						}
						break;
					// Submit acknowledged. submitSuccess is set before startConfirmActivity, which
					// decides the extra it passes from that flag.
					case Const.RECHARGE_SUBMIT_CODE:
						mDialogWaitNfc.setprogressBar(100);
						connectTypeDialogDismiss();
						if (connection_type == 200) {
							PowerUtil.PowerOff(RechargeActivity.this, mHandler, mActivity);
						}
						submitSuccess = true;
						startConfirmActivity();
						break;
					// For NFC the card must still answer a reset. If not, recharge_jd marks the
					// order as paid, and the place-card dialog waits for a tap that queries the
					// order again in handler case 0.
					case Const.ORDER_PAY_SUCCESS:
						OrderQuery order = (OrderQuery) msg.obj;
						if (connection_type == 201) {
							if (LNTReData.nfc.NfcReset()) {
								LNTReData.nfc.nfcClose();
								Log.d("PAY", "RechargeActivity 成功");
								orderPaySuccess(order);
							} else {
								recharge_jd = "pay_success";
								mDialogView.show();
								connectTypeDialogDismiss();
							}
						} else if (connection_type == 200) {
							Log.d("PAY", "RechargeActivity 成功");
							orderPaySuccess(order);
						} else if (connection_type == 202) {
							Log.d("PAY", "RechargeActivity 成功");
							orderPaySuccess(order);
						} else if (connection_type == 203) {
							orderPaySuccess(order);
						} else if (connection_type == 204) {
							orderPaySuccess(order);
						} else if (connection_type > 204) {
							orderPaySuccess(order);
						}
						break;
					case Const.ORDER_PAY_FAIL:
						// Unpaid order: the dialog's button only closes the wait dialog.
						order_erro_Show(RechargeActivity.this);
						mImageView.setImageResource(getResources().getIdentifier("lntsdk_wallet_num3", "drawable", getPackageName()));
						LNTReData.LntLog("LNT", "订单未支付");
						break;
					// First load step (progress 25). Its commands go to the card, then CPULoadInit
					// is posted with the order id and amount. NFC sends synchronously here; other
					// types continue in TRANSMISSION_SUCCESS or in handler case 304.
					case Const.RECHARGE_INIT_BUSINESS_CODE:
						mDialogWaitNfc.setprogressBar(25);
						message_type = "recharge_init_business";
						String[] order_init = (String[]) msg.obj;
						tc_byte = LntCzPacketAnalyze.tore2byte(order_init);
						LNTReData.tc_log = new String[tc_byte.length];
						message_content = 0;
						LNTReData.tc_byte_tab = 0;
						if (connection_type == 201) {
							LNTReData.nfc.NfcReset(); // 复位
							if (nfcSend(tc_byte.length)) { // 发送tc_byte
								String reqinfo = LNTReData.get_reqinfo();
								LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadInit(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}",
										LNTReData.app_login_pki, LNTReData.createAutoLoadOrder_order, LNTReData.cz_cost + "", "01", "20", LNTReData.app_login_serial, "0",
										reqinfo });
								mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_init");
							} else {
								// nfcSend returned false: add_recharge gets a toast, and a normal
								// recharge gets the retry dialog.
								if (view_type.equals("add_recharge")) {
									connectTypeDialogDismiss();
									showToast("lntsdk_rechargeing_nfc");
								} else {
									connectTypeDialogDismiss();
									showOrderAddRecharge();
								}
							}
						}else if (connection_type == 200){
							// PowerUtil powers on, and OPEN_SUCCESS then sends tc_byte.
							PowerUtil.PowerOn(RechargeActivity.this, mHandler, mActivity);
						} else if(connection_type == 202){
							WatchUtil.sendTransmit(handler, tc_byte.length, tc_byte);
						} else if(connection_type == 203){
							OMAUtil.openCommunication();
							OMAUtil.sendTransmit(handler, tc_byte);
						} else if (connection_type == 204) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									LNTReData.connectFactoryImpl.powerOff();
									try {
										Thread.sleep(50);
									} catch (Exception e) {
										e.printStackTrace();
									}
									boolean flag = (boolean) LNTReData.connectFactoryImpl.powerOn();
									if (flag) {
										mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
									} else {
										Message msg = new Message();
										msg.what = 1;
										powerOn.sendMessage(msg);
									}
								}
							}).start();
						} else if (connection_type > 204) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									boolean flag = (boolean) LNTReData.connectFactoryImpl.powerOn();
									if (flag) {
										mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
									} else {
										Message msg = new Message();
										msg.what = 1;
										powerOn.sendMessage(msg);
									}
								}
							}).start();
						}
						break;
					// Second step (progress 50). The reply's reader data is parsed with
					// jx_toreader into the command list before conversion; once the card has
					// answered, CPULoad is posted. No type powers on or opens a link here, so the
					// link from the first step must still be open.
					case Const.RECHARGE_INIT_CODE:
						mDialogWaitNfc.setprogressBar(50);
						message_type = "recharge_init";
						LNTReData.LntLog("NFC", "message_type = " + message_type);
						RechargeInit rechargeInit = new RechargeInit();
						rechargeInit = (RechargeInit) msg.obj;
						rechargeInit.setCpu_loadInit_reqinfo_json(LntCzPacketAnalyze.jx_toreader(rechargeInit.getCpu_loadInit_toreader()));
						tc_byte = LntCzPacketAnalyze.tore2byte(rechargeInit.getCpu_loadInit_reqinfo_json());
						LNTReData.tc_log = new String[tc_byte.length];
						if (connection_type == 201) {
							if (nfcSend(tc_byte.length)) {
								String reqinfo = LNTReData.get_reqinfo();
								LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoad(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
										LNTReData.app_login_pki, LNTReData.app_login_serial, "0", reqinfo });
								mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_business");
							} else {
								if (view_type.equals("add_recharge")) {
									connectTypeDialogDismiss();
									showToast("lntsdk_rechargeing_nfc");
								} else {
									connectTypeDialogDismiss();
									showOrderAddRecharge();
								}
							}
						}else if (connection_type == 200){
							// sendTransmission rebuilds tc_byte from the same data and starts
							// again at command 0.
							sendTransmission(rechargeInit.getCpu_loadInit_reqinfo_json());
						} else if(connection_type == 202){
							WatchUtil.sendTransmit(handler, tc_byte.length, tc_byte);
						} else if(connection_type == 203){
							OMAUtil.sendTransmit(handler, tc_byte);
						} else if (connection_type == 204) {
							mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
						} else if (connection_type > 204) {
							mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
						}
						break;
					// Third step (progress 75) performs the load. For NFC the replies are checked
					// at once, and the submit is posted whatever the check gives; types 204 and
					// above send with RECHARGE_KEY.
					case Const.RECHARGE_BUSINESS_CODE:
						mDialogWaitNfc.setprogressBar(75);
						message_type = "recharge_business";
						LNTReData.LntLog("NFC", "message_type = " + message_type);
						Recharge recharge = new Recharge();
						recharge = (Recharge) msg.obj;
						recharge.setCpu_load_reqinfo_json(LntCzPacketAnalyze.jx_toreader(recharge.getCpu_load_toreader()));
						tc_byte = LntCzPacketAnalyze.tore2byte(recharge.getCpu_load_reqinfo_json());
						LNTReData.tc_log = new String[tc_byte.length];
						LNTReData.LntLog("LNT", "充值请求成功" + recharge.getCpu_load_reqinfo_json());
						if (connection_type == 201) {
							nfcSend(tc_byte.length);
							if (compareValue()) {
								rechargeSuccess = true;
								cancelCacheOrders();
							} else {
								rechargeSuccess = false;
							}
							LNTReData.nfc.nfcClose();
							String reqinfo = LNTReData.get_reqinfo();
							LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadSubmit(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
									LNTReData.app_login_pki, LNTReData.app_login_serial, "0", reqinfo });
							mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_submit");
						}else if (connection_type == 200){
							sendTransmission(recharge.getCpu_load_reqinfo_json());
						} else if(connection_type == 202){
							WatchUtil.sendTransmit(handler, tc_byte.length, tc_byte);
						} else if(connection_type == 203){
							OMAUtil.sendTransmit(handler, tc_byte);
						} else if (connection_type == 204) {
							mConnectImplUtil.sendTransmitByKey(handler, tc_byte.length, tc_byte,
									RECHARGE_KEY);
						} else if (connection_type > 204) {
							mConnectImplUtil.sendTransmitByKey(handler, tc_byte.length, tc_byte, RECHARGE_KEY);
						}
						break;
					// Order lookup for add_recharge. The card is read, then AcctQueryLNT is posted
					// to list unfinished orders; a failed NFC read returns the user to
					// ConnectionActivity.
					case Const.ORDER_RECHARGE_CODE:
						message_type = "order_recharge";
						order_recharge_toreader_json = (String[]) msg.obj;
						tc_byte = LntCzPacketAnalyze.tore2byte(order_recharge_toreader_json);
						LNTReData.tc_log = new String[tc_byte.length];
						if (connection_type == 201) {
							message_content = 0;
							LNTReData.tc_byte_tab = 0;
							LNTReData.nfc.NfcReset(); // 复位
							if (nfcSend(tc_byte.length)) { // 发送tc_byte
								LNTReData.nfc.nfcClose();
								String reqinfo = LNTReData.get_reqinfo();
								LNTReData.post_input[0] = LntCzPacketAnalyze.AcctQueryLNT(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
										LNTReData.app_login_pki, LNTReData.app_login_serial + "", "0", reqinfo, "username,cardnum,orderstep", "", "", "02", "", "" });
								mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "order_recharge_query");
							} else {
								LNTReData.nfc.nfcClose();
								connectTypeDialogDismiss();
								showToast("lntsdk_recharge_addrecharge_error");
								connect_activity(connection_type);
							}
						}else if (connection_type == 200){
							PowerUtil.PowerOn(RechargeActivity.this, mHandler, mActivity);
						} else if(connection_type == 202){
							WatchUtil.sendTransmit(handler, tc_byte.length, tc_byte);
						} else if(connection_type == 203){
							OMAUtil.openCommunication();
							OMAUtil.sendTransmit(handler, tc_byte);
						} else if (connection_type == 204) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									LNTReData.connectFactoryImpl.powerOff();
									try {
										Thread.sleep(50);
									} catch (Exception e) {
										e.printStackTrace();
									}
									boolean flag = (boolean) LNTReData.connectFactoryImpl.powerOn();
									if (flag) {
										mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
									} else {
										// A failed power-on here posts 2, which in add_recharge
										// leaves the screen.
										Message msg = new Message();
										msg.what = 2;
										powerOn.sendMessage(msg);
									}
								}
							}).start();
						} else if (connection_type > 204) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									boolean flag = (boolean) LNTReData.connectFactoryImpl.powerOn();
									if (flag) {
										mConnectImplUtil.sendTransmit(handler, tc_byte.length, tc_byte);
									} else {
										Message msg = new Message();
										msg.what = 2;
										powerOn.sendMessage(msg);
									}
								}
							}).start();
						}
						break;
					case Const.ORDER_RECHARGE_QUERY_CODE:
						// The adapter is given mHandler so it can post back here. With no orders,
						// the user is sent back to ConnectionActivity.
						list_inv = LNTReData.getListItems();
						if (list_inv != null && list_inv.size() > 0) {
							listViewAdapter = new ListViewsAdapter(RechargeActivity.this, list_inv, mHandler);
							bc_list.setAdapter(listViewAdapter);
							connectTypeDialogDismiss();
						} else {
							showToast("lntsdk_order_noquery");
							connectTypeDialogDismiss();
							Intent mIntent = new Intent(RechargeActivity.this, ConnectionActivity.class);
							mIntent.putExtra("connection_type", connection_type);
							startActivity(mIntent);
							finish();
						}
						break;
					case Const.ORDER_RECHARGE_INIT_CODE:
						// Reloading a chosen order. Types 200 to 202 first require the card id
						// read earlier to end like LNTReData.order_ljid, or a dialog with no-op
						// actions is shown; NFC also needs a card that answers a reset. Types 203
						// and above reload without the check.
						if (connection_type == 201) {
							if (LNTReData.nfc.NfcReset()) {
								LNTReData.nfc.nfcClose();
								if (parserCardNum(LNTReData.nfc_ljid)) {
									rechargeInit();
								}else {
									mDialogShConnect.setDialogText(getString(CPResourceUtil.getStringId(RechargeActivity.this, "lntsdk_recharge_cardid_no")));
									mDialogShConnect.setDialogListener(new DialogListener() {
										
										@Override
										public void positive(Object... params) {
										}
										
										@Override
										public void negative() {
										}
									});
									mDialogShConnect.showReturnDialog();
								}
							}else {
								mDialogView.show();
							}
						}else if (connection_type == 200){
							if (parserCardNum(LNTReData.sh_ljid)) {
								rechargeInit();
							} else {
								mDialogShConnect.setDialogText("连接的该手环与补充订单卡号不一致请解绑后重新连接");
								mDialogShConnect.setDialogListener(new DialogListener() {
									
									@Override
									public void positive(Object... params) {
									}
									
									@Override
									public void negative() {
									}
								});
								mDialogShConnect.showReturnDialog();
							}
						} else if (connection_type == 202){
							if (parserCardNum(LNTReData.wq_ljid)) {
								rechargeInit();
							} else {
								mDialogShConnect.setDialogText("连接的该手环与补充订单卡号不一致请解绑后重新连接");
								mDialogShConnect.setDialogListener(new DialogListener() {
									
									@Override
									public void positive(Object... params) {
									}
									
									@Override
									public void negative() {
									}
								});
								mDialogShConnect.showReturnDialog();
							}
						} else if (connection_type == 203) {
							rechargeInit();
						} else if (connection_type == 204) {
							rechargeInit();
						} else if (connection_type > 204) {
							rechargeInit();
						}
						break;
					case Const.JSON_RETRUN_CODE:
						// The server's error text is in obj. Order-creation errors are reported, a
						// failed order query returns to ConnectionActivity, errors before the load
						// offer the retry dialog, and an error at the load goes to the confirm
						// screen if rechargeSuccess is set and to the complaint dialog otherwise.
						String errmsg = (String) msg.obj;
						if (connection_type == 200) {
							// Type 200 also powers off on an order-creation error and passes the
							// text to the registered callback.
							if (message_type.equals("recharge_request")) {
								connectTypeDialogDismiss();
								showToastString(errmsg);
								PowerUtil.PowerOff(RechargeActivity.this, mHandler, mActivity);
								if (ConnectionActivity.rechargeCallback != null) {
									ConnectionActivity.rechargeCallback.onFail(errmsg);
								}
							} else if (message_type.equals("query_order")) {
								showToastString(errmsg);
								connect_activity(connection_type);
							} else {
								// This is not an else: after the add_recharge handling, the step
								// checks below run as well.
								if (view_type.equals("add_recharge")) {
									if (message_type.equals("recharge_business")) {
										if (rechargeSuccess) {
											startConfirmActivity();
											return;
										}else
											showDialogComplaintSubmit();
									}
									connectTypeDialogDismiss();
									showToastString(errmsg);
								}
								if (message_type.equals("order_query") || message_type.equals("recharge_init_business") || message_type.equals("recharge_init")) {
									connectTypeDialogDismiss();
									showOrderAddRecharge();
								} else if (message_type.equals("recharge_business")) {
									if (rechargeSuccess) {
										startConfirmActivity();
									} else {
										rechargeSuccess = false;
										showDialogComplaintSubmit();
										connectTypeDialogDismiss();
										showToastString(errmsg);
									}
								}
							}
						} else if (connection_type == 201
								|| connection_type == 202
								|| connection_type == 203 
								|| connection_type == 204
								|| connection_type > 204) {
							if (message_type.equals("query_order")) {
								showToastString(errmsg);
								connect_activity(connection_type);
							} else if (message_type.equals("recharge_request")) {
								showToastString(errmsg);
								connectTypeDialogDismiss();
							} else if (view_type.equals("add_recharge")) {
								connectTypeDialogDismiss();
								showToastString(errmsg);
								if (message_type.equals("recharge_business")) {
									if (rechargeSuccess) {
										startConfirmActivity();
									} else {
										showDialogComplaintSubmit();
									}
								}
							} else if (message_type.equals("order_query") || message_type.equals("recharge_init_business") || message_type.equals("recharge_init")) {
								connectTypeDialogDismiss();
								showOrderAddRecharge();
								showToastString(errmsg);
							} else if (message_type.equals("recharge_business")) {
								if (rechargeSuccess) {
									startConfirmActivity();
								} else {
									rechargeSuccess = false;
									showDialogComplaintSubmit();
									connectTypeDialogDismiss();
									showToastString(errmsg);
								}
							}
						}
						break;
					// Network failure: only the wait dialog closes, and message_type stays as it
					// was.
					case Const.INTENET_FAIL:
						connectTypeDialogDismiss();
						break;
					case Const.PAYCONTROL_VERSION_SUCCESS:
						connectTypeDialogDismiss();
						sendRequest();
						break;
					case Const.PAYCONTROL_VERSION_FAIL:
						connectTypeDialogDismiss();
						String emsg = (String) msg.obj;
						// The server's message is shown when present, otherwise a stock text.
						if (!TextUtils.isEmpty(emsg)) {
							showToastString(emsg);
						} else {
							showToast("lntsdk_paycontrol_version_fail");
						}
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		// A discovered tag replaces LNTReData.nfc, the object every NFC step sends through.
		// NfcLogicalNo then reads the card number and reports to handler; any exception from that
		// read is dropped.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			LntNfc lntNfc = new LntNfc(mActivity, mHandler, intent);
			LNTReData.nfc = lntNfc;
			lntNfc = null;
			NfcLogicalNo nfc = new NfcLogicalNo(mActivity, handler);
			try {
				nfc.onNewIntent(intent);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Handles card-number reads (0 and 1) and the end of multi-command sends for types 202 and up
	 * (304 continues, 305 fails). The activity creates it on the main thread, so these cases run
	 * there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// A card number was read. In add_recharge it must match the order card, and that
				// check runs only when the number parses and the place-card dialog is showing.
				LNTReData.cardType = "01";
				if (view_type.equals("add_recharge")) {
					if (parserCardNumber(msg.obj.toString()) && mDialogView.isShowing()) {
						if (parserCardNum(LNTReData.nfc_ljid)) {
							rechargeInit();
						}else {
							mDialogShConnect.setDialogText("此卡与补充订单卡号不一致请更换卡片");
							mDialogShConnect.setDialogListener(new DialogListener() {
								
								@Override
								public void positive(Object... params) {
								}
								
								@Override
								public void negative() {
								}
							});
							mDialogShConnect.showReturnDialog();
						}
						mDialogView.dismiss();
					}
				} else {
					// Outside add_recharge a tap counts only while the place-card dialog is up.
					// With recharge_jd "pay_success", the paid order is queried again; otherwise a
					// fresh recharge starts through queryPayControlVersion.
					if (mDialogView.isShowing()) {
						if (recharge_jd == "pay_success") {
							connectTypeDialogShow("正在充值");
							LNTReData.post_input[0] = LntCzPacketAnalyze.OrderInforQuery(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
									"[\"" + LNTReData.createAutoLoadOrder_order + "\"]" });
							mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "order_query");
							recharge_jd = "";
						} else {
							queryPayControlVersion();
						}
						mDialogView.dismiss();
					}
				}
				break;
			case 1:
				// Read failed: obj's text is shown, and cardType "00" makes the recharge button
				// refuse to continue.
				String str = msg.obj.toString();
				showToastString(str);
				mDialogView.isShowing();
				LNTReData.cardType = "00";
				break;
			case 304:
				// Every command has been answered. The next request is chosen by message_type, and
				// reqinfo is read before any link is closed.
				String reqinfo = LNTReData.get_reqinfo();
				if (message_type.equals("recharge_request")) {
					// Before the order is created, the 202, 203 and 204 links are closed; types
					// above 204 stay open here.
					if(connection_type == 202){
						LNTReData.business.close();
					} else if (connection_type == 203) {
						OMAUtil.closeCommunication();
					} else if (connection_type == 204) {
						LNTReData.connectFactoryImpl.powerOff();
					} else if (connection_type > 204) {
					}
					LNTReData.post_input[0] = LntCzPacketAnalyze.CreateAutoLoadOrder(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
							LNTReData.app_login_pki, LNTReData.cz_cost + "", "00", "1", LNTReData.app_login_serial, "0", reqinfo });
					LNTReData.LntLog("LINK", "=====CreateAutoLoad start=====");
					mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "orders_requesrt");
				} else if (message_type.equals("recharge_init_business")) {
					LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadInit(new String[] { LNTReData.platform, "{\"userid\":\"" + LNTReData.userid + "\"}",
							LNTReData.app_login_pki, LNTReData.createAutoLoadOrder_order, LNTReData.cz_cost + "", "01", "20", LNTReData.app_login_serial, "0", reqinfo });
					LNTReData.LntLog("LINK", "=====CPULoadInit start=====");
					mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_init");
				} else if (message_type.equals("recharge_init")) {
					LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoad(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}", LNTReData.app_login_pki,
							LNTReData.app_login_serial, "0", reqinfo });
					LNTReData.LntLog("LINK", "=====CPULoad start=====");
					mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_business");
				} else if (message_type.equals("recharge_business")) {
					// After the load, each link type is closed, and 204 and above also release
					// their connection.
					if (connection_type == 202) {
						LNTReData.business.close();
					} else if (connection_type == 203) {
						OMAUtil.closeCommunication();
					} else if (connection_type == 204) {
						LNTReData.connectFactoryImpl.powerOff();
						mConnectImplUtil.closeLinkLoveConnect(RechargeActivity.this);
					} else if (connection_type > 204) {
						LNTReData.connectFactoryImpl.powerOff();
						mConnectImplUtil.closeConnect(RechargeActivity.this, connection_type);
					}
					if (compareValue()) {
						rechargeSuccess = true;
						cancelCacheOrders();
					} else {
						rechargeSuccess = false;
					}
					// A true obj marks the load as done even when compareValue found a mismatch.
					if (Boolean.TRUE.equals(msg.obj)) {
						rechargeSuccess = true;
					}
					LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadSubmit(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
							LNTReData.app_login_pki, LNTReData.app_login_serial, "0", reqinfo });
					LNTReData.LntLog("LINK", "=====CPULoadSubmit start=====");
					mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_submit");
				} else if (message_type.equals("order_recharge")) {
					LNTReData.post_input[0] = LntCzPacketAnalyze.AcctQueryLNT(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
							LNTReData.app_login_pki, LNTReData.app_login_serial + "", "0", reqinfo, "username,cardnum,orderstep", "", "", "02", "", "" });
					mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "order_recharge_query");
				}
				break;
			case 305:
				// recharge_request failures show a toast, and failures in the two steps before the
				// load offer the retry dialog.
				if (message_type.equals("recharge_request")) {
					connectTypeDialogDismiss();
					showToast("lntsdk_recharge_watch_send_fail");
				}else if (message_type.equals("recharge_init_business") || message_type.equals("recharge_init")) {
					connectTypeDialogDismiss();
					showOrderAddRecharge();
				}else if (message_type.equals("recharge_business")){
					// A true obj on a failed send still counts as a completed load: it is
					// submitted as in 304, the commands that failed with empty replies, and the
					// submit reply leads to the confirm screen.
					if (Boolean.TRUE.equals(msg.obj)) {
						LNTReData.LntLog("LINK", "=====触发当key成功时，其他某些指令错误=====");
						rechargeSuccess  = true;
						cancelCacheOrders();
						// Missing replies become empty strings, so no tc_log entry is null when
						// reqinfo is built for the submit.
						for (int i = 0; i < LNTReData.tc_log.length; i++) {
							if (LNTReData.tc_log[i] == null) {
								LNTReData.tc_log[i] = "";
							}
						}
						LNTReData.post_input[0] = LntCzPacketAnalyze.CPULoadSubmit(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
								LNTReData.app_login_pki, LNTReData.app_login_serial, "0", LNTReData.get_reqinfo() });
						mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_submit");
					}else {
						connectTypeDialogDismiss();
						showDialogComplaintSubmit();
					}
				}
				break;
			}
		}
	};
	
	private void order_erro_Show(Context context) {
		String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_order_no_pay"));
		// The positive button only closes the wait dialog.
		mDialogShConnect.setDialogText(text);
		mDialogShConnect.setDialogReturnBtn("返回");
		mDialogShConnect.setDialogListener(new DialogListener() {
			
			@Override
			public void positive(Object... params) {
				connectTypeDialogDismiss();
			}
			
			@Override
			public void negative() {
			}
		});
		mDialogShConnect.showReturnDialog();
	}

	private void showOrderAddRecharge() {
		// Offers a new load for an order that is already paid. recharge_jd is set first, so a
		// later card tap outside add_recharge queries the order. The button restarts at
		// rechargeInit for 200 and 202, and for 201 only when a card answers a reset; other types
		// do nothing.
		if (mActivity != null) {
			recharge_jd = "pay_success";
			String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_recharge_fail_order_recharge"));
			String buttonText = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_order_add_recharge"));
			mDialogShConnect.setDialogText(text);
			mDialogShConnect.setDialogReturnBtn(buttonText);
			mDialogShConnect.setDialogListener(new DialogListener() {
				
				@Override
				public void positive(Object... params) {
					if (connection_type == 200) {
						rechargeInit();
					} else if (connection_type == 201) {
						if (LNTReData.nfc.NfcReset()) {
							LNTReData.nfc.nfcClose();
							rechargeInit();
						}else {
							mDialogView.show();
						}
					} else if (connection_type == 202) {
						rechargeInit();
					}
				}
				
				@Override
				public void negative() {
				}
			});
			mDialogShConnect.showReturnDialog();
		}
	}

	private void showDialogComplaintSubmit() {
		// The button opens ComplaintSubmit and closes this screen. In add_recharge the amount,
		// card and order come from LNTReData; otherwise they come from orderQuery, which only
		// orderPaySuccess sets, and while it is null the exception is dropped and nothing opens.
		if (mActivity != null) {
			recharge_jd = "pay_success";
			String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_recharge_fail_complaint"));
			String buttonText = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_complaint"));
			mDialogShConnect.setDialogText(text);
			mDialogShConnect.setDialogReturnBtn(buttonText);
			mDialogShConnect.setDialogListener(new DialogListener() {
				
				@Override
				public void positive(Object... params) {
					try {
						String chargeamt = "", cardnum = "", order, chargetime;
						if (view_type.equals("add_recharge")) {
							// The amount is sent as the int in hundredths, for example "5000".
							chargeamt = LNTReData.cz_cost + "";
							cardnum = LNTReData.order_ljid;
							order = LNTReData.createAutoLoadOrder_order;
						} else {
							chargeamt = orderQuery.getOrderQuery_chargeamt();
							cardnum = orderQuery.getOrderQuery_logiccardnum();
							order = orderQuery.getOrderQuery_order();
						}
						chargetime = TimeDataUtil.getSysTime();
						Intent intent = new Intent(RechargeActivity.this, ComplaintSubmit.class);
						intent.putExtra("order", order);
						intent.putExtra("time", chargetime);
						intent.putExtra("amount", chargeamt);
						intent.putExtra("card", cardnum);
						intent.putExtra("username", username);
						startActivity(intent);
						finish();
					} catch (Exception e) {
					}
				}
				
				@Override
				public void negative() {
				}
			});
			mDialogShConnect.showReturnDialog();
		}
	}

	private void connect_activity(int type) {
		Intent intent = new Intent(RechargeActivity.this, ConnectionActivity.class);
		intent.putExtra("connection_type", type);
		startActivity(intent);
		finish();
	}

	private void connectTypeDialogDismiss() {
		// Does nothing when the dialog is not showing, so every error path calls it without
		// checking first.
		if (mDialogWaitNfc.isShowing()) {
			mDialogWaitNfc.dismiss();
		}
	}

	private void connectTypeDialogShow(String str) {
		// Appends one suffix for 201 and another for the other types; types below 200 show
		// nothing.
		if (connection_type == 200
				|| connection_type == 204
				|| connection_type > 204) {
			mDialogWaitNfc.dialogShow(str + "请稍候...");
		} else if (connection_type == 201) {
			mDialogWaitNfc.dialogShow(str + "请勿移开卡片");
		} else if (connection_type == 202
				|| connection_type == 203) {
			mDialogWaitNfc.dialogShow(str + "请稍候...");
		}
	}

	/**
	 * Uses the same text rule as connectTypeDialogShow, but shows the progress bar that
	 * setprogressBar moves afterwards.
	 */
	private void showDialogBar(String str) {
		if (connection_type == 200
				|| connection_type == 204
				|| connection_type > 204) {
			mDialogWaitNfc.showProgressBar(str + "请稍候...");
		} else if (connection_type == 201) {
			mDialogWaitNfc.showProgressBar(str + "请勿移开卡片");
		} else if (connection_type == 202
				|| connection_type == 203) {
			mDialogWaitNfc.showProgressBar(str + "请稍候...");
		}

	}

	private void showToast(String msg) {
		ToastUtil.showToastLong(RechargeActivity.this, msg);
	}

	private void showToastString(String msg) {
		Toast.makeText(RechargeActivity.this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Extracts the id from the read result's JSON text and stores it in nfc_ljid when
	 * Verification.verificationData returns false. A true result or any parse exception shows the
	 * read-failed toast and returns false.
	 */
	private boolean parserCardNumber(String strCardNumber) {
		LNTReData.LntLog("NFC", "strCardNumber = " + strCardNumber);
		try {
			String text = JsonUtil.parserString(strCardNumber);
			if (!Verification.verificationData(text)) {
				LNTReData.nfc_ljid = text;
				return true;
			} else {
				showToast("lntsdk_recharge_read_cardid_fail");
				return false;
			}
		} catch (Exception e) {
			showToast("lntsdk_recharge_read_cardid_fail");
			return false;
		}
	}

	/**
	 * 复充的订单需要判断卡号是否一致
	 * @param strCardNumber
	 * @return
	 */
	private boolean parserCardNum(String strCardNumber) {
		// Only the last 10 characters of both ids are compared: "5100001234567890" and
		// "001234567890" both end in "1234567890" and match. An id shorter than 10 characters
		// throws StringIndexOutOfBoundsException.
		strCardNumber = strCardNumber.substring(strCardNumber.length() - 10,
				strCardNumber.length());
		String cardNum = LNTReData.order_ljid;
		cardNum = cardNum.substring(cardNum.length() - 10, cardNum.length());
		if(strCardNumber.equals(cardNum)){
			return true;
		}
		return false;
	}
	
	/**
	 * Sends every command in order and records each raw reply in tc_log for compareValue. A reply
	 * of "00a4" (the card failed or was taken away) shows the keep-card toast once per call and
	 * makes the result false. expect_return must hold at least count entries.
	 */
	private boolean nfcSend(int count) {
		boolean isNext = false;
		for (int i = 0; i < count; i++) {
			String send = LNTReData.formatBytes(tc_byte[i]);
			LNTReData.LntLog("NFC", "send " + i + " = " + send);
			String expect = LNTReData.expect_return[i];
			// The trimmed expected value is only logged here; compareValue does the check.
			expect = expect.substring(0, expect.length() - 1);
			LNTReData.LntLog("NFC", "expect " + i + " = " + expect);
			byte[] result = LNTReData.nfc.LntNfctransceive(tc_byte[i]);
			String nfc_result = LNTReData.formatBytes(result);
			LNTReData.LntLog("NFC", "result " + i + " = " + nfc_result);
			// Both branches store the reply, so every index up to count is filled.
			if (!nfc_result.equals("00a4")) {
				LNTReData.tc_log[i] = nfc_result;
			}else if (nfc_result.equals("00a4")) {
				LNTReData.tc_log[i] = nfc_result;
				if (!isNext) {
					Toast.makeText(this, "充值过程中请不要移开卡片", Toast.LENGTH_LONG).show();
					isNext = true;
				}
			}
		}
		return !isNext;
	}

	/**
	 * True only when every tc_log entry matches. It takes the three characters before each reply's
	 * last one and compares them with the expected value minus its last character: "12345678"
	 * gives "567" and "5678" gives "567", so they match. After a mismatch isFrist stays false, and
	 * later matches cannot set the result back. An empty tc_log gives false. Every reply needs at
	 * least four characters, and expect_return needs at least as many entries as tc_log.
	 */
	private boolean compareValue() {
		boolean blexcept = false, isFrist = true;
		for (int i = 0; i < LNTReData.tc_log.length; i++) {
			String expect = LNTReData.expect_return[i];
			expect = expect.substring(0, expect.length() - 1);
			LNTReData.LntLog("NFC", "充值 expect " + i + " = " + expect);
			String str = LNTReData.tc_log[i].substring(
					LNTReData.tc_log[i].length() - 4,
					LNTReData.tc_log[i].length() - 1);
			LNTReData.LntLog("NFC", "充值 result " + i + " = " + LNTReData.tc_log[i] + " ======== " + str);
			if (!TextUtils.isEmpty(str) && str.equals(expect)) {
				if (isFrist) {
					blexcept = true;
				}
			} else {
				blexcept = false;
				isFrist = false;
				LNTReData.LntLog("NFC", "==========预期返回值错误==========");
			}
		}
		return blexcept;
	}

	/**
	 * Starts the load for a paid order. The amount is the order's chargeamt parsed as an int and
	 * used as-is, unlike the spinner amount, which is multiplied by 100. message_type
	 * "order_query" routes later failures to the retry dialog.
	 */
	private void orderPaySuccess(OrderQuery order) {
		String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_now_recharge"));
		showDialogBar(text);
		mDialogWaitNfc.setprogressBar(0);
		message_type = "order_query";
		showToast("lntsdk_recharge_order_pay_success");
		orderQuery = new OrderQuery();
		orderQuery = order;
		LNTReData.cz_cost = Integer.parseInt(orderQuery.getOrderQuery_chargeamt());
		mImageView.setImageResource(getResources().getIdentifier("lntsdk_wallet_num4", "drawable", getPackageName()));
		rechargeInit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both payment outcomes query the order's status, so what follows depends on that query's
		// reply, not on resultCode. Other result codes do nothing.
		if (requestCode == REQUEST_CODE) {
			LNTReData.LntLog("LNT", "支付返回resultCode ：" + resultCode);
			if (resultCode == Const.PAY_SUCCESS) {
				Log.d("PAY", "RechargeActivity 成功");
				/** 请求订单状态 */
				LNTReData.post_input[0] = LntCzPacketAnalyze.OrderInforQuery(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
						"[\"" + LNTReData.createAutoLoadOrder_order + "\"]" });
				mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "order_query");
			} else if (resultCode == Const.PAY_FAIL) {
				Log.d("PAY", "RechargeActivity 失败");
				/** 请求订单状态 */
				LNTReData.post_input[0] = LntCzPacketAnalyze.OrderInforQuery(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
						"[\"" + LNTReData.createAutoLoadOrder_order + "\"]" });
				mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "order_query");
			}
		}
	}

	/**
	 * Used on type 200 after power-on. tc_byte must hold at least one command, or the first send
	 * throws.
	 */
	private void sendTransmission(String[] toreader_json) {
		tc_byte = LntCzPacketAnalyze.tore2byte(toreader_json);
		LNTReData.tc_log = new String[tc_byte.length];
		message_content = 0;
		LNTReData.tc_byte_tab = 0;
		LNTReData.LntLog("LNT", "send: " + message_content + "   " + "  " + tc_byte.length
				+ "  " + LNTReData.formatBytes(tc_byte[message_content]));
		PowerUtil.Transmission(tc_byte[0], mHandler, mActivity, RechargeActivity.this, "", 0);
	}

	/**
	 * Entry to the three load steps: a mode "3" login posted as "recharge_init_business", with the
	 * progress bar reset to 0.
	 */
	private void rechargeInit() {
		String text = getResources().getString(CPResourceUtil.getStringId(this, "lntsdk_now_recharge"));
		connectTypeDialogShow(text);
		showDialogBar(text);
		mDialogWaitNfc.setprogressBar(0);
		LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}", "3" });
		mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "recharge_init_business");
		LNTReData.LntLog("LNT", "发送业务请求");
	}

	private void sendNfcOrder() {
		// Does nothing until a tag has been seen and LNTReData.nfc is set. The NFC link is closed
		// before order creation is posted.
		if (LNTReData.nfc != null) {
			LNTReData.LntLog("NFC", "LNTReData.tc_log.lenght = " + LNTReData.tc_log.length);
			LNTReData.nfc.NfcReset(); // 复位
			if (nfcSend(tc_byte.length)) { // 发送tc_byte
				LNTReData.nfc.nfcClose();
				String reqinfo = LNTReData.get_reqinfo();
				LNTReData.post_input[0] = LntCzPacketAnalyze.CreateAutoLoadOrder(new String[] { LNTReData.platform, "{\"userid\":\"" + username + "\"}",
						LNTReData.app_login_pki, LNTReData.cz_cost + "", "00", "1", LNTReData.app_login_serial, "0", reqinfo });
				mLNTReHttpClient.post_connect(RechargeActivity.this, mHandler, "orders_requesrt");
			} else {
				LNTReData.nfc.nfcClose();
				connectTypeDialogDismiss();
				showToast("lntsdk_rechargeing_nfc");
			}
		}
	}

	/**
	 * Set during the load from compareValue, or from a true obj in handler 304/305. It is read
	 * when an error arrives and in startConfirmActivity, and cleared there and in onDestroy.
	 */
	private boolean rechargeSuccess = false;

	/**
	 * Set only in RECHARGE_SUBMIT_CODE.
	 */
	private boolean submitSuccess = false;

	byte[] result;

	/**
	 * The extra is true only when the card load matched and submitSuccess is still false. After
	 * case 4 it is always false. rechargeSuccess is cleared before the screen
	 * closes.
	 */
	private void startConfirmActivity() {
		Intent  mIntent = new Intent(RechargeActivity.this, ConfirmActivity.class);
		if (rechargeSuccess) {
			if (!submitSuccess) {
				mIntent.putExtra("rechargeSuccess", true);
			} else {
				mIntent.putExtra("rechargeSuccess", false);
			}
		} else {
			mIntent.putExtra("rechargeSuccess", false);
		}
		rechargeSuccess = false;
		startActivity(mIntent);
		connectTypeDialogDismiss();
		finish();
	}
	
	/**
	 * 删除缓存中订单记录
	 */
	private void cancelCacheOrders() {
		// Keys on LNTReData.connect_type, not on this activity's connection_type. Types above 204
		// use "<type>_orderCount" together with ble_ljid.
		String orderCount = "";
		String cardId = "";
		try {
			/** 订单计数 = 卡号 + (订单数量 - 1) */
			if (LNTReData.connect_type == 201) {
				orderCount = LNTReData.mShared.getString("nfc_orderCount", "");
				cardId = LNTReData.nfc_ljid;
			} else if (LNTReData.connect_type == 200) {
				orderCount = LNTReData.mShared.getString("sh_orderCount", "");
				cardId = LNTReData.sh_ljid;
			} else if(LNTReData.connect_type == 202){
				orderCount = LNTReData.mShared.getString("wq_orderCount", "");
				cardId = LNTReData.wq_ljid;
			} else if(LNTReData.connect_type == 203){
				orderCount = LNTReData.mShared.getString("oma_orderCount", "");
				cardId = LNTReData.oma_ljid;
			} else if (LNTReData.connect_type == 204) {
				orderCount = LNTReData.mShared.getString("lk_orderCount", "");
				cardId = LNTReData.linklove_ljid;
			} else if (LNTReData.connect_type > 204) {
				orderCount = LNTReData.mShared.getString(LNTReData.connect_type + "_orderCount", "");
				cardId = LNTReData.ble_ljid;
			}
			// The count is read from offset 16, after a prefix taken to be 16 characters. For
			// "1234567890123456" + "3" it reads 3 and stores cardId + "2". A value of 16
			// characters or fewer resets the count to cardId + "0". A non-numeric tail throws, and
			// the catch leaves the stored value as it was.
			if (!TextUtils.isEmpty(orderCount) && (orderCount.length() > 16)) {
				String mOrderCount = orderCount.substring(16,
						orderCount.length());
				int i = Integer.parseInt(mOrderCount);
				i = i - 1;
				orderCount = cardId + i;
			} else {
				orderCount = cardId + 0;
			}
			// Written back under the same key it was read from.
			if (LNTReData.connect_type == 201) {
				LNTReData.putString("nfc_orderCount", orderCount);
			} else if (LNTReData.connect_type == 200) {
				LNTReData.putString("sh_orderCount", orderCount);
			} else if(LNTReData.connect_type == 202){
				LNTReData.putString("wq_orderCount", orderCount);
			} else if(LNTReData.connect_type == 203){
				LNTReData.putString("oma_orderCount", orderCount);
			} else if (LNTReData.connect_type == 204) {
				LNTReData.putString("lk_orderCount", orderCount);
			} else if (LNTReData.connect_type > 204) {
				LNTReData.putString(LNTReData.connect_type + "_orderCount",
						orderCount);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Brings power-on failures from the worker threads in mHandler to the main thread for the
	 * toast. Code 1, from the recharge steps, closes the wait dialog; code 2, from the order
	 * lookup, returns to ConnectionActivity in add_recharge.
	 */
	private Handler powerOn = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showToastString("上电失败");
				connectTypeDialogDismiss();
				break;
			case 2:
				showToastString("连爱手环上电失败");
				if (view_type.equals("add_recharge")) {
					Intent mIntent = new Intent(RechargeActivity.this, ConnectionActivity.class);
					mIntent.putExtra("connection_type", connection_type);
					startActivity(mIntent);
					finish();
				}
				break;
			}
		}
	};
}
