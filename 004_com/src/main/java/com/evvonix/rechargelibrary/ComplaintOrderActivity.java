/*
 * Lets a user look up their recharge orders for one month and order type, then finish an order
 * through a chosen channel. The search button checks a captcha and posts a login packet through
 * LNTReHttpClient. The shared Handler then reacts to numbered messages: it builds the order query,
 * fills the list, starts the finishing flow for a row, and shows failures. Finishing an order goes
 * through AddRecharge with request codes 200 to 204. The NFC path first checks that the tapped
 * card matches the stored order. State moves between steps through static LNTReData fields
 * (post_input, connecttype, nfc, mShared, order_ljid) and the position and list_inv fields.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.paycloud.quinticble.QuinticDeviceFactory;

import com.evvonix.nfclibrary.NfcLogicalNo;
import com.evvonix.rechargelibrary.adapter.ComplaintInterface;
import com.evvonix.rechargelibrary.adapter.ComplaintOrderAdapter;
import com.evvonix.rechargelibrary.http.LNTReHttpClient;
import com.evvonix.rechargelibrary.impl.AddRecharge;
import com.evvonix.rechargelibrary.impl.AddRechargeUtil;
import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.DialogWait;
import com.evvonix.rechargelibrary.util.JsonUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;
import com.evvonix.rechargelibrary.util.LntNfc;
import com.evvonix.rechargelibrary.util.NFCUtil;
import com.evvonix.rechargelibrary.util.TimeDataUtil;
import com.evvonix.rechargelibrary.util.ToastUtil;
import com.evvonix.rechargelibrary.util.Verification;
import com.evvonix.rechargelibrary.view.CustomCodeView;
import com.evvonix.rechargelibrary.view.DialogCollections;
import com.evvonix.rechargelibrary.view.DialogListener;
import com.evvonix.rechargelibrary.view.DialogOpenNfc;
import com.evvonix.rechargelibrary.view.DialogOrderType;
import com.evvonix.rechargelibrary.view.DialogSelectMonth;
import com.evvonix.rechargelibrary.view.DialogView;
import com.evvonix.rechargelibrary.view.OrderTypeDialogListener;
import com.evvonix.rechargelibrary.view.SelectMonthDialogListener;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Implements ComplaintInterface so that ComplaintOrderAdapter can call onComplaint for a row; the
 * adapter receives this activity as that interface in case 11.
 */
public class ComplaintOrderActivity extends Activity implements ComplaintInterface{

	private LinearLayout layout_list;
	private LinearLayout order_type; // 订单类型
	private LinearLayout select_time; // 选择查询的月份
	private Button btn_search; // 查询
	private TextView order_type_text; // 选择订单类型
	private TextView select_time_text; // 选择月份
	private TextView complaint_text;
	private EditText code_text; // 验证码
	private CustomCodeView complaint_code;
	private ImageView img_break; // 返回

	private ListView listView; // 列表
	private Activity activity;

	private DialogOrderType mDialogOrderType; // 订单类型
	private DialogSelectMonth mDialogSelectMonth; // 选择查询月份

	// NFC
	private NfcAdapter mNfcAdapter;
	private PendingIntent mPendingIntent;
	private NFCUtil mNfcUtil;// NFC工具类
	private NfcLogicalNo nfcLogicalNo;
	private DialogView mDialogView; // 请把卡放在感应区
	private DialogOpenNfc mDialogOpenNfc; // 打开NFC提示框
	private DialogCollections mDialogCollections; // 返回集合
	private DialogWait mDialogWait; // 等待框
	private AddRecharge mAddRecharge;
	private LNTReHttpClient mLNTReHttpClient;

	private boolean isNext = true;

	private String[] appLogin;
	byte[][] tc_byte;
	byte[] result;
	
	
	
	private String username;
	private int message_content;
	
	/**
	 * Set in init to the current year and 1-based month, replaced by the month dialog, and read
	 * only by handler case 10 to build the query time range.
	 */
	private String startYear;
	private String startMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// The no-title feature has to be requested before setContentView, which Android
			// requires, so this order must stay.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout is looked up by name through CPResourceUtil rather than a compiled R
		// constant, like every view id in init.
		setContentView(CPResourceUtil.getLayoutId(this, "lntsdk_activity_complaint_order"));
		activity = this;
		// init must run before setListener because the listeners use the view and dialog fields
		// that init assigns.
		init();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When openWatchApp reports true, the recharge flow restarts with request code 202, the
		// same code the watch option in case 12 uses, and setIsOpenWatchApp is then called on
		// AddRecharge.
		if(mAddRecharge.openWatchApp()){
			mAddRecharge.addRecharge(activity, this, handler, 202, username);
			mAddRecharge.setIsOpenWatchApp();
		}
		// Foreground dispatch is turned on again on every resume because onPause turns it off.
		getNfcAdapter();
		// While the open-NFC prompt is still showing, getNfc runs again so nfcIsOpen can dismiss
		// the prompt once NFC reports as enabled.
		if (mDialogOpenNfc.isShowing()) {
			getNfc();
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
		// The close callback is invoked only when one has been registered.
		if(AddRechargeUtil.closeInterface != null){
			AddRechargeUtil.closeInterface.onClose();
		}
		// These static fields are cleared so the reader and other objects from this screen are not
		// left behind after it is destroyed.
		LNTReData.nfc = null ;
		LNTReData.device = null ;
		LNTReData.business = null ;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only ACTION_TECH_DISCOVERED intents are handled; any other intent is ignored.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			// The new reader goes into LNTReData.nfc, which getNfc later checks to choose between
			// asking for a card and resetting the existing reader.
			LntNfc lntNfc = new LntNfc(activity, handler, intent);
			LNTReData.nfc = lntNfc;
			lntNfc = null;
			// NfcLogicalNo gets the activity handler; any exception from reading the intent is
			// swallowed, so a failed read posts nothing from here.
			nfcLogicalNo = new NfcLogicalNo(this, handler);
			try {
				nfcLogicalNo.onNewIntent(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * All network, card and adapter events come back here, told apart by msg.what.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj carries the card text. It is acted on only while the place-card dialog is
			// showing, so reads at other times are ignored. A matching card starts recharge code
			// 201; a mismatch shows an error dialog whose buttons do nothing.
			case 0:
				msg.obj.toString();
				if (mDialogView.isShowing()) {
					if(parserCardNumber(msg.obj.toString())){
						mAddRecharge.addRecharge(activity,ComplaintOrderActivity.this,handler,201, username);
					}else{
						mDialogCollections
								.setDialogText("此卡与补充订单卡号不一致请更换卡片");
						mDialogCollections.setDialogListener(new DialogListener() {

							@Override
							public void positive(Object... input) {
							}

							@Override
							public void negative() {
							}
						});
						mDialogCollections.showReturnDialog();
					}
					// The place-card dialog closes whether or not the card matched.
					mDialogView.dismiss();
				}
				break;
			// Only closes the wait dialog if it is open.
			case 16:
				if(mDialogWait.isShowing()){
					mDialogWait.dismiss();
				}
				break;
				
			case 1:
				String text = msg.obj.toString();
				ToastUtil.showToast(ComplaintOrderActivity.this, text);
				break;

			case 4: // 删除列表项
				delList();
				break;
				
			// Builds the order query for the chosen month. The start and end times come from
			// TimeDataUtil, and the login pki and serial come from LNTReData. The packet is stored
			// in post_input[0] before post_connect sends it under the tag "order_recharge_query".
			case 10:  //查询订单
				String reqinfo = "[]";
				String app_start_time = TimeDataUtil.setStartTime(startYear, startMonth);
				String app_end_time = TimeDataUtil.setEndTime(startYear, startMonth);
				// orderstep stays "02" for any type text except "充值成功". For example, "支付成功" sends
				// "02" and "充值成功" sends "04".
				String orderstep = "02";
				if(order_type_text.getText().toString().equals("充值成功")){
					orderstep = "04";
				}
				LNTReData.post_input[0] = LntCzPacketAnalyze.AcctQueryLNT(new String[] {"2", "{\"userid\":\""+username+"\"}", LNTReData.app_login_pki,String.valueOf(LNTReData.app_login_serial),"0",reqinfo,"username,time,orderstep",app_start_time,app_end_time,orderstep,"",""});
				mLNTReHttpClient.post_connect(ComplaintOrderActivity.this, handler, "order_recharge_query");
				LNTReData.LntLog("LNT", "LNT账户查询请求");
				break;
				
			// With rows, a new adapter is always attached. With no rows, the adapter is replaced
			// only if one already exists, so earlier results are cleared, and a no-record toast is
			// shown. The wait dialog closes in both cases.
			case 11:  //显示列表数据
				list_inv = LNTReData.getListItems();
				if(list_inv != null && list_inv.size() > 0){
					listViewAdapter = new ComplaintOrderAdapter(ComplaintOrderActivity.this, list_inv,handler,ComplaintOrderActivity.this);
					listView.setAdapter(listViewAdapter);
				}else{
					if(listViewAdapter != null){
						listViewAdapter = new ComplaintOrderAdapter(ComplaintOrderActivity.this, list_inv,handler,ComplaintOrderActivity.this);
						listView.setAdapter(listViewAdapter);
					}
					showToast("lntsdk_now_no_record");
				}
				if(mDialogWait.isShowing()){
					mDialogWait.dismiss();
				}
				break;
				
			// msg.obj holds the row index as text, stored in position. The link-love option is
			// visible only when a non-empty "linklove_mac" is saved. Each option sets connecttype
			// "1" to "5"; all but recharge-success start AddRecharge with codes 200, 202, 203 and
			// 204, while recharge-success goes through getNfc.
			case 12: // 进行补充订单
				String index = msg.obj.toString();
				position = Integer.parseInt(index);
				String mac = LNTReData.mShared.getString("linklove_mac", "");
				if(!TextUtils.isEmpty(mac)){
					mDialogOrderType.setLinkLoveVisibility(true);
				}else{
					mDialogOrderType.setLinkLoveVisibility(false);
				}
				mDialogOrderType.setDialogTitle("充值类型");
				mDialogOrderType.setDialogListener(new OrderTypeDialogListener() {
					
					@Override
					public void rechargeSuccess() {
						LNTReData.connecttype = "2";
						getNfc();
					}
					
					@Override
					public void orderPaySuccess() {
						LNTReData.connecttype = "1";
						mAddRecharge.addRecharge(activity, ComplaintOrderActivity.this, handler, 200, username);
					}

					@Override
					public void watch() {
						LNTReData.connecttype = "3";
						mAddRecharge.addRecharge(activity, ComplaintOrderActivity.this, handler, 202, username);
					}

					@Override
					public void oma() {
						LNTReData.connecttype = "4";
						mAddRecharge.addRecharge(activity, ComplaintOrderActivity.this, handler, 203, username);
					}
					
					@Override
					public void linkLove() {
						LNTReData.connecttype = "5";
						mAddRecharge.addRecharge(activity, ComplaintOrderActivity.this, handler, 204, username);
					}
				});
				mDialogOrderType.dialogOrderTypeShow();
				break;
				
			// A null or empty error text falls back to "连接超时" before the toast.
			case 13: // 请求失败
				if (mDialogWait.isShowing()) {
					mDialogWait.dismiss();
				}
				String errmsg = (String) msg.obj;
				if(TextUtils.isEmpty(errmsg)) errmsg = "连接超时";
				ToastUtil.showToast(ComplaintOrderActivity.this, errmsg);
				break;

			default:
				break;
			}
		}

	};


	/**
	 * Written by case 12 and by onComplaint, and read by delList to pick which row to remove.
	 */
	private int position;

	private List<Map<String, Object>> list_inv;
	private ComplaintOrderAdapter listViewAdapter;

	
	/**
	 * Removes the row at position from list_inv and refreshes the adapter. Both come from case 11,
	 * so this needs a list to be shown first.
	 */
	private void delList(){
		list_inv.remove(position);
		if(list_inv != null && list_inv.size() > 0){
			listViewAdapter.notifyDataSetChanged();
		}else{
			listViewAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 初始化控件 
	 */
	private void init() {
		layout_list = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_layout_list"));
		order_type = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_order_type"));
		select_time = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_select_time"));
		btn_search = (Button) findViewById(CPResourceUtil.getId(this, "lntsdk_btn_complaint_serch"));
		
		order_type_text = (TextView) findViewById(CPResourceUtil.getId(this, "complaint_tv_spinner_text"));
		select_time_text = (TextView) findViewById(CPResourceUtil.getId(this, "tv_spinner_text"));
		
		// Stored in the static LNTReData.mShared; case 12 reads "linklove_mac" from it.
		LNTReData.mShared = getSharedPreferences("recharge_mac", Context.MODE_PRIVATE);
		
		Calendar c = Calendar.getInstance();
		String year = c.get(Calendar.YEAR)+ "";
		// Calendar.MONTH counts from zero, so March gives 2 + 1 = 3. The label then shows the
		// year, "-", and "3", with no zero padding.
		int month = c.get(Calendar.MONTH) + 1 ;
		String monthStr = month + "";
		select_time_text.setText(year+"-"+monthStr);
		
		startYear = year;
		startMonth = monthStr;
		
		code_text = (EditText) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_et_code"));
		complaint_code = (CustomCodeView) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_code"));
		complaint_text = (TextView)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_text"));
		complaint_text.requestFocus();
		img_break = (ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_order_break_image"));
		
		listView = (ListView) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_list"));
		
		mDialogOrderType = new DialogOrderType(this);
		mDialogSelectMonth = new DialogSelectMonth(this);
		
		// The username extra goes into every request packet and is passed on to AddRecharge and
		// ComplaintSubmit.
		username = getIntent().getStringExtra("username");
	
		mNfcUtil = new NFCUtil(this);
		// The place-card image is looked up by drawable name at runtime.
		mDialogView = new DialogView(this,getResources().getIdentifier("lntsdk_please", "drawable", getPackageName()),"请把卡片放在感应区！");
		mDialogOpenNfc = new DialogOpenNfc(this);
		mLNTReHttpClient = new LNTReHttpClient();
		mDialogWait = new DialogWait(this);
		mDialogCollections = new DialogCollections(this);
		
		LNTReData.quinticDeviceFactory = QuinticDeviceFactory.getInstance(this);
		mAddRecharge = new AddRecharge();
		
		// The adapter and pending intent are fetched only when NFC is supported and on. Otherwise
		// mNfcAdapter stays null, and getNfcAdapter does nothing until nfcIsOpen fills both
		// fields.
		if (mNfcUtil.isSupportNFCFunction()) {
			if (mNfcUtil.isNFCFFunctionOpen()) {
				mNfcAdapter = mNfcUtil.getNfcAdapter();
				mPendingIntent = mNfcUtil.getmPendingIntent(this.getClass());
			}
		}
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		// Checks run in order: month still on its placeholder, type still on its placeholder,
		// empty captcha, then captcha match. The list area is made visible before any check.
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layout_list.setVisibility(View.VISIBLE);
				if(select_time_text.getText().toString().equals("查询月份")){
					showToast("lntsdk_choise_query_month");
				}else if(order_type_text.getText().toString().equals("订单类型")){
					showToast("lntsdk_choise_query_type");
				}else if(!TextUtils.isEmpty(code_text.getText().toString())){
					if(code_text.getText().toString().equals(complaint_code.getCodeText())){
						// The captcha is cleared and redrawn on both match and mismatch, so each
						// code allows one attempt.
						code_text.setText("");
						complaint_code.refreshCode();
						// The wait dialog shown here is closed by handler cases 11, 13 or 16.
						mDialogWait.show();
						sendComplaintSelect();
					}else{
						showToast("lntsdk_code_fail");
						code_text.setText("");
						complaint_code.refreshCode();
						return;
					}
				}else{
					showToast("lntsdk_write_code");
				}
			}
		});
		
		
		select_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is set again on each click, so the latest one receives the chosen
				// year and month.
				mDialogSelectMonth.setDialogListener(new SelectMonthDialogListener() {
					
					@Override
					public void selectMonth(String year,String month) {
						select_time_text.setText(year+"-"+month);
						startYear = year;
						startMonth = month;
						
					}
				});
				mDialogSelectMonth.show();
			}
		});
		
		order_type.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialogOrderType.setDialogTitle("订单类型");
				// In this filter dialog only the recharge and pay choices change the label; the
				// watch, oma and link-love callbacks do nothing.
				mDialogOrderType.setDialogListener(new OrderTypeDialogListener() {
					
					@Override
					public void rechargeSuccess() {
						order_type_text.setText("充值成功");
					}
					
					@Override
					public void orderPaySuccess() {
						order_type_text.setText("支付成功");
					}

					@Override
					public void watch() {
						
					}

					@Override
					public void oma() {
						
					}
					
					@Override
					public void linkLove() {
						
					}
				});
				// The dialog is given the current choice: "recharge", "pay", or "" when no type
				// has been picked.
				if(order_type_text.getText().toString().equals("充值成功")){
					mDialogOrderType.dialogShow("recharge");
				}else if (order_type_text.getText().toString().equals("支付成功")) {
					mDialogOrderType.dialogShow("pay");
				}else{
					mDialogOrderType.dialogShow("");
				}
			}
		});
		
		img_break.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * With no reader yet, nfcIsOpen checks NFC and dispatch is enabled, so the card arrives
	 * through onNewIntent. If the reader exists and NfcReset succeeds, it is closed and recharge
	 * code 201 starts at once. Otherwise the place-card dialog opens so the next read reaches case
	 * 0.
	 */
	private void getNfc() {
		if (LNTReData.nfc == null) {
			nfcIsOpen();
			getNfcAdapter();
		} else if (LNTReData.nfc != null) {
			if (LNTReData.nfc.NfcReset()) {
				LNTReData.nfc.nfcClose();
				mAddRecharge.addRecharge(activity,ComplaintOrderActivity.this,handler,201, username);
			} else {
				mDialogView.show();
			}
		}
	}

	/* 投诉 */
	private void sendComplaintSelect() {
		// Any open place-card dialog is closed before the login request is sent.
		if(mDialogView.isShowing()){
		mDialogView.dismiss();}
		// Device id, model, maker and OS release are copied into LNTReData for later packets.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Activity.TELEPHONY_SERVICE);
		LNTReData.terminalno = tm.getDeviceId();
		LNTReData.terminalmodel = Build.MODEL;
		LNTReData.manufacturer = Build.MANUFACTURER;
		LNTReData.terminalver = Build.VERSION.RELEASE;
		// connecttype defaults to "2" only when none is set; the case 12 options overwrite it.
		if(TextUtils.isEmpty(LNTReData.connecttype)){
			LNTReData.connecttype = "2";
		}
		// The login packet replaces post_input[0], then goes out under the tag "order_recharge".
		LNTReData.post_input[0] = LntCzPacketAnalyze.APPLogin(new String[] {
				LNTReData.platform,	"{\"userid\":\""+username+"\"}", "2" });
		mLNTReHttpClient.post_connect(this, handler, "order_recharge");
	}
	
	/**
	 * Leads to one of three results: a toast when NFC is unsupported, the open-NFC prompt when NFC
	 * is off, or the adapter and pending intent being filled when NFC is on.
	 */
	private void nfcIsOpen() {

		if (mNfcUtil.isSupportNFCFunction()) {
			if (!mNfcUtil.isNFCFFunctionOpen()) {
				if (!mDialogOpenNfc.isShowing()) {
					mDialogOpenNfc.show();
				}
			} else {
				if (mDialogOpenNfc.isShowing()) {
					mDialogOpenNfc.dismiss();
				}
				mNfcAdapter = mNfcUtil.getNfcAdapter();
				mPendingIntent = mNfcUtil.getmPendingIntent(this.getClass());
				// The place-card dialog opens only when no reader object exists yet.
				if (LNTReData.nfc == null) {
					mDialogView.show();
				}

			}
		} else {

			showToast("lntsdk_no_nfc");
		}
	}
	
	/**
	 * Does nothing while mNfcAdapter is null; filters and tech lists come from static NFCUtil
	 * getters.
	 */
	private void getNfcAdapter() {
		if (mNfcAdapter != null) {
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
								NFCUtil.getmFilter(), NFCUtil.getmTecList());
		}
	}
	
	/**
	 * Resolves a string resource by its name, then shows it as a toast.
	 */
	private void showToast(String textId){
		String textStr = getResources().getString(CPResourceUtil.getStringId(this, textId));
		ToastUtil.showToast(this, textStr);
	}

	/**
	 * Called by the adapter for a row. It stores the row position and sends the row's card,
	 * amount, order and time, plus the username, to ComplaintSubmit.
	 */
	@Override
	public void onComplaint(String cardNum, String money, String orderNum, String time, int position) {
		this.position = position;
		Intent intent = new Intent(ComplaintOrderActivity.this,ComplaintSubmit.class);
		intent.putExtra("amount", money);
		intent.putExtra("order", orderNum);
		intent.putExtra("time", time);
		intent.putExtra("card", cardNum);
		intent.putExtra("username", username);
		startActivity(intent);
	}
	/**
	 * When Verification.verificationData returns true for the text JsonUtil extracts, the read
	 * counts as failed. Otherwise the last ten characters of the card number are compared with the
	 * last ten of LNTReData.order_ljid. For example, card "...0012345678" matches an order id
	 * ending "0012345678".
	 */
	private boolean parserCardNumber(String strCardNumber ){
		LNTReData.LntLog("NFC","strCardNumber = " + strCardNumber);
		String strData = JsonUtil.parserString(strCardNumber);
		if(Verification.verificationData(strData)){
			ToastUtil.showToast(this, "读取卡号失败");
			return false;
		}else{
			String cardNumber = strData;
			cardNumber = cardNumber.substring(cardNumber.length()-10, cardNumber.length());
			
			String orderNumber = LNTReData.order_ljid;
			orderNumber = orderNumber.substring(orderNumber.length() - 10, orderNumber.length());
			
			if(cardNumber.equals(orderNumber)){
				return true;
			}else{
				return false;
			}
		}
	}
}
