/*
 * Collects a complaint about an earlier recharge and posts it to the server. The order number,
 * time, amount and card number arrive as intent extras and are shown read-only. The user picks a
 * complaint type and a handling type. Any handling type other than the first reveals a
 * supplementary card-number field, which can be typed or filled by tapping a card: NFC foreground
 * dispatch delivers the tag to onNewIntent, and the result comes back through the handler.
 * complaintSubmit validates the form, writes the request packet into static LNTReData state and
 * posts it with the same handler.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvonix.nfclibrary.NfcLogicalNo;
import com.evvonix.rechargelibrary.http.LNTReHttpClient;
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
import com.evvonix.rechargelibrary.view.DialogCollections;
import com.evvonix.rechargelibrary.view.DialogListener;
import com.evvonix.rechargelibrary.view.DialogOpenNfc;
import com.evvonix.rechargelibrary.view.DialogView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComplaintSubmit extends Activity {
	private Spinner complaint_type;
	private TextView card_num;
	private TextView order_num;
	private TextView recharge_time;
	private TextView recharge_money;
	
	private Spinner dispose_type;
	private EditText add_recharge_card_num;
	private EditText complaint_contact;
	private EditText complaint_contact_tel;
	private EditText complaint_describe;
	private Button complaint_btn_submit;
	private LinearLayout layout_addrecharge_num;
	private ImageView img_break;

	private LNTReHttpClient mLNTReHttpClient;
	private DialogCollections mDialogcollections;
	/**
	 * Must hold a numeric string in hundredths, because both init and complaintSubmit parse it and
	 * divide by 100.
	 */
	private String amount;//金额
	private String username;
	private DialogWait mDialogWait;
	private NFCUtil mNfcUtil;
	private NfcAdapter mNfcAdapter;
	private PendingIntent mPendingIntent;
	private DialogView mDialogView;
	private DialogOpenNfc mDialogOpenNfc;
	private NfcLogicalNo nfcLogicalNo;
	/**
	 * Kept for the handler and NFC helpers, which need the activity rather than the anonymous
	 * inner class.
	 */
	private Activity activity;
	/**
	 * Toggled by taps on the supplementary card field, so only every second tap opens the card
	 * prompt.
	 */
	private boolean nfc_show=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CPResourceUtil.getLayoutId(this, "lntsdk_activity_complaint_submit"));
		activity=this;
		init();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers foreground dispatch, which onPause turned off.
		getNfcAdapter();
		// The open-NFC dialog still showing means NFC was off at the last check, so the state is
		// checked again on return to the screen.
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
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only tech-discovered intents are handled, matching the filters passed to
		// enableForegroundDispatch.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			LntNfc lntNfc = new LntNfc(activity, handler, intent);
			// The reader is stored in the static LNTReData.nfc field. While it is non-null,
			// nfcIsOpen and getNfc do not prompt for a card again.
			LNTReData.nfc = lntNfc;
			lntNfc = null;
			// Both the reader and NfcLogicalNo get the same handler, so card results arrive at
			// cases 0 and 1 below.
			nfcLogicalNo = new NfcLogicalNo(ComplaintSubmit.this,handler);
			try {
				nfcLogicalNo.onNewIntent(intent);
			} catch (Exception e) {
				// 读卡异常忽略
			}
		}
	}
	private void init(){
		complaint_type=(Spinner)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_type_spinner"));
		card_num=(TextView)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_card_num"));
		order_num=(TextView)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_order_num"));
		recharge_time=(TextView)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_recharge_time"));
		recharge_money=(TextView)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_recharge_money"));
		
		dispose_type=(Spinner)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_dispose_type_spinner"));
		add_recharge_card_num=(EditText)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_add_recharge_card_num"));
		complaint_contact=(EditText)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_contact"));
		complaint_contact_tel=(EditText)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_contact_tel"));
		complaint_describe=(EditText)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_describe"));
		complaint_btn_submit=(Button)findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_btn_submit"));
		img_break=(ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_submit_break_image"));
		layout_addrecharge_num=(LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_layout_addrecharge_num"));
		
		// The preferences are kept in a static field for other library code to use.
		LNTReData.mShared = getSharedPreferences("recharge_mac", Context.MODE_PRIVATE);
		// 让订单号获得焦点
		order_num.requestFocus();
		Intent intent = getIntent();
		String order = intent.getStringExtra("order");
		String time = intent.getStringExtra("time");
		amount = intent.getStringExtra("amount");
		// The extra is in hundredths. For example, "1050" becomes 10.5, which is displayed as
		// "10.5 元".
		Double cost = Double.parseDouble(amount) / 100.00;
		String card = intent.getStringExtra("card");

		order_num.setText(order);
		recharge_time.setText(time);
		recharge_money.setText(cost+" 元");
		card_num.setText(card);

		username = getIntent().getStringExtra("username");
		mLNTReHttpClient = new LNTReHttpClient();
		mDialogcollections = new DialogCollections(this);
		mDialogWait = new DialogWait(this);
		mDialogOpenNfc = new DialogOpenNfc(this);
		mDialogView = new DialogView(this,getResources().getIdentifier("lntsdk_please", "drawable", getPackageName()),"请把卡片放在感应区！");
		mNfcUtil = new NFCUtil(this);
		mDialogWait.setTips("正在提交...");
		// The adapter and pending intent are fetched only when NFC exists and is switched on.
		// Otherwise mNfcAdapter stays null, and getNfcAdapter does nothing until nfcIsOpen fetches
		// them.
		if (mNfcUtil.isSupportNFCFunction()) {
			if (mNfcUtil.isNFCFFunctionOpen()) {
				mNfcAdapter = mNfcUtil.getNfcAdapter();
				mPendingIntent = mNfcUtil.getmPendingIntent(getClass());
			}
		}
	}
	private void setListener(){
		complaint_btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				complaintSubmit();
			}
		});
		dispose_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 needs no supplementary card, so its field is hidden. Any other
				// position shows the field and starts the NFC prompt.
				if(position==0){
					layout_addrecharge_num.setVisibility(View.GONE);
				}else{
					layout_addrecharge_num.setVisibility(View.VISIBLE);
					nfcIsOpen();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		add_recharge_card_num.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The first tap only sets the flag. The second tap clears it and runs the NFC
				// check.
				if(nfc_show){
					nfc_show=false;
					nfcIsOpen();
				}else{
					nfc_show=true;
				}
			}
		});
		
		img_break.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	/**
	 * 获得参数进行提交
	 */
	private void complaintSubmit() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Device and build details go into static LNTReData fields, presumably for the request
		// packet.
		LNTReData.terminalno = tm.getDeviceId();
		LNTReData.terminalmodel = android.os.Build.MODEL;
		LNTReData.manufacturer = android.os.Build.MANUFACTURER;
		LNTReData.terminalver = android.os.Build.VERSION.RELEASE;
		if (TextUtils.isEmpty(LNTReData.connecttype)) {
			LNTReData.connecttype = "2";// 默认NFC通道
		}
		String contact=complaint_contact.getText().toString();
		String tel=complaint_contact_tel.getText().toString();
		String describe=complaint_describe.getText().toString();
		// Newlines and spaces are removed before the empty check, so a description of only
		// whitespace counts as empty.
		describe=describe.replace("\n", "");
		describe=describe.replace(" ", "");
		String addRecharge=add_recharge_card_num.getText().toString();
		String rechargeTime=recharge_time.getText().toString();
		if(TextUtils.isEmpty(rechargeTime)){
			rechargeTime=TimeDataUtil.getSysTime();
		}else{
			// Only the first ten characters of the displayed time are sent, so the text must be at
			// least ten characters long.
			rechargeTime=rechargeTime.substring(0, 10);
		}
		String cardNum=card_num.getText().toString();
		Log.i("NFC", addRecharge.length()+"");
		// An empty supplementary field falls back to the original card number. The length check is
		// skipped in that case, so the fallback is sent as it is unless it has exactly 10
		// characters.
		if(TextUtils.isEmpty(addRecharge)){
			addRecharge=cardNum;
		}else if((addRecharge.length()!=10)&&(addRecharge.length()!=16)){
			showToast("补充卡号为十位或十六位数字");
			return;
		}
		// A 10-character number is padded to 16 with a fixed prefix. For example, "1234567890"
		// becomes "5100001234567890". This also applies to the fallback card number.
		if(addRecharge.length()==10){
			addRecharge="510000"+addRecharge;
		}
		Double am=Double.parseDouble(amount) / 100.00;
		// The checks run in order, and the first failing one shows its message and sends nothing.
		// The tel check needs isMobileNO to pass.
		if(TextUtils.isEmpty(contact)){
			showToast("请填写联系人姓名");
		}else if(TextUtils.isEmpty(tel)){
			showToast("请填写联系人电话");
		}else if(!isMobileNO(tel)){
			showToast("请填写正确的手机号码");
		}else if(TextUtils.isEmpty(describe)){
			showToast("请填写投诉描述");
		}else if(TextUtils.isEmpty(username)){
			showToast("用户名为空请重新登录");
		}else{
			mDialogWait.show();
			// The argument order given to Complaint_Submit defines the packet fields. The user id
			// is wrapped in a hand-built JSON object, so a username containing quotes would change
			// that JSON.
			LNTReData.post_input[0] = LntCzPacketAnalyze.Complaint_Submit(new Object[] {LNTReData.platform,"{\"userid\":\""+username+"\"}",getComplaintType(),describe,cardNum,rechargeTime,am,getDisposeType(),addRecharge,contact,tel});
			// The "complaint_submit" tag names the request. The handler passed here also handles
			// cases 13 and 15, which close the wait dialog.
			mLNTReHttpClient.post_connect(this, handler, "complaint_submit");
		}
		
	}

	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 读卡失败
				String erro = msg.obj.toString();
				// Clearing the shared reader lets the next nfcIsOpen call show the place-card
				// dialog again.
				LNTReData.nfc = null;
				ToastUtil.showToast(ComplaintSubmit.this, erro);
				break;
			case 0:// 读取卡片成功
				String cardNumber = msg.obj.toString();
				LNTReData.nfc = null;
				// The number is written only while the place-card dialog is open. A read that
				// arrives after the dialog is dismissed is dropped.
				if (mDialogView.isShowing()) {
					add_recharge_card_num.setText(parserCardNumber(cardNumber));
					mDialogView.dismiss();
				}
				break;
			case 13:
				String error = (String) msg.obj;
				if(mDialogWait.isShowing()){
					mDialogWait.dismiss();
				}
				showToast(error);
				break;
			case 15://成功
				if(mDialogWait.isShowing()){
					mDialogWait.dismiss();
				}
				// The message is looked up by resource name through CPResourceUtil. Confirming the
				// dialog closes the screen, while the negative button only dismisses it.
				String success=getResources().getString(CPResourceUtil.getStringId(ComplaintSubmit.this,"lntsdk_complaint_submit_success")); 
				mDialogcollections.setDialogTextGravity(success);
				mDialogcollections.setDialogListener(new DialogListener(){

					@Override
					public void positive(Object... v) {
						finish();
					}

					@Override
					public void negative() {
						
					}
					
				});
				mDialogcollections.showReturnDialog();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 获取投诉类型
	 * @return
	 */
   private String getComplaintType(){
	   // Compares the visible spinner label. The first label maps to "01", and any other label
	   // maps to "09".
	   String type="01";
	   String complaintType=complaint_type.getSelectedItem().toString();
	   if(complaintType.equals("充值失败")){
		   type="01";
	   }else{
		   type="09";
	   }
	   return type;
   }
   /**
    * 获取处理类型
    * @return
    */
   private String getDisposeType(){
	   // The first label maps to "01", and any other label maps to "02".
	   String dispose="01";
	   String disposeType=dispose_type.getSelectedItem().toString();
	   if(disposeType.equals("原卡补充")){
		   dispose="01";
	   }else{
		   dispose="02";
	   }
	   return dispose;
	   
   }
   /**
	 * 验证手机格式
	 */
	private boolean isMobileNO(String mobiles) {
		// The number must be exactly 11 digits, starting with one of the listed three-digit
		// prefixes. For example, "13812345678" matches, while "12012345678" and "1381234567" do
		// not.
		String telRegex = "^((13[0-9])|(15[0-3,5-9])|(18[0-9])|(17[6-8])|(14[5,7]))\\d{8}$";
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	private void getNfcAdapter() {
		if (mNfcAdapter != null) {
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, NFCUtil.getmFilter(),
					NFCUtil.getmTecList());
		}
	}
	/**
	 * Three outcomes are possible. Without NFC hardware a toast is shown. With NFC off, the
	 * open-NFC dialog is shown. With NFC on, the adapter is fetched, and the place-card dialog is
	 * shown when no reader is active.
	 */
	private void nfcIsOpen() {
		// 该手机支持NFC功能
		if (mNfcUtil.isSupportNFCFunction()) {
			// 但是NFC功能却是并未打开
			if (!mNfcUtil.isNFCFFunctionOpen()) {
				if (!mDialogOpenNfc.isShowing()) {
					mDialogOpenNfc.show();
				}

			} else {// NFC功能打开状态
				if (mDialogOpenNfc.isShowing()) {
					mDialogOpenNfc.dismiss();
				}
				mNfcAdapter = mNfcUtil.getNfcAdapter();
				mPendingIntent = mNfcUtil.getmPendingIntent(this.getClass());
				if (LNTReData.nfc == null) {
					mDialogView.show();
				}
			}
		} else {// 手机不支持NFC功能
			showToast(getString(CPResourceUtil.getStringId(this, "lntsdk_no_nfc")));
		}
	}
	private String parserCardNumber(String strCardNumber) {
		String cardNumber = "";
		LNTReData.LntLog("NFC", "strCardNumber = " + strCardNumber);
		// A parsed value is returned only when verificationData reports false. Otherwise the user
		// sees a toast, and an empty string clears the field.
		cardNumber = JsonUtil.parserString(strCardNumber);
		if (!Verification.verificationData(cardNumber)) {
			return cardNumber;
		} else {
			showToast("读取卡号失败");
			return "";
		}
	}
	// 获得卡
	private void getNfc() {
		// Does nothing while a reader is active. Otherwise it re-runs the NFC check and enables
		// dispatch, in case the adapter was just fetched.
		if (LNTReData.nfc == null) {
			nfcIsOpen();
			getNfcAdapter();
		}
	}
}
