/*
 * Drives a full-screen registration form that talks to a web service through an asynchronous task.
 * The check-code button first compares the typed picture code with the one shown by
 * CustomCodeView. It then asks the server to send a check code to the phone and starts a countdown
 * that gets longer with each request. The register button validates every field and submits it.
 * Both requests answer through getJsonString or getJsonStringFail, and the isRegister flag, set by
 * whichever request was sent last, decides whether a reply closes the screen and notifies the
 * static registerInterface.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvonix.rechargelibrary.http.CallWebServiceAsyncTask;
import com.evvonix.rechargelibrary.http.OnParserJsonListener;
import com.evvonix.rechargelibrary.impl.OnTimeTaskListener;
import com.evvonix.rechargelibrary.impl.RegisterCallbackInterface;
import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.DialogWait;
import com.evvonix.rechargelibrary.util.JsonUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.MD5;
import com.evvonix.rechargelibrary.util.TimerTaskUtil;
import com.evvonix.rechargelibrary.util.ToastUtil;
import com.evvonix.rechargelibrary.util.Verification;
import com.evvonix.rechargelibrary.view.CustomCodeView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements OnParserJsonListener,OnTimeTaskListener {
	private Context mContext;
	private Button btnCheckCode;
	private Button btnRegister;
	private EditText etUserName;
	private EditText etPassword;
	private EditText etSurePsss;
	private EditText etPhone;
	private EditText etCheckCode;
	private EditText checkCode;
	
	private DialogWait mDialogWait;
	private ImageView imgBreak;
	
	/**
	 * True when the last request sent was a registration and false after a check-code request;
	 * getJsonString and getJsonStringFail read it to tell the two kinds of reply apart.
	 */
	private boolean isRegister;
	/**
	 * Set by getJsonStringFail when a registration reply could not be used, and read together with
	 * the already-exists message in getJsonString.
	 */
	private boolean register = false;

	/**
	 * Phone number used for the first check-code request in the current series; entering a
	 * different number restarts the series.
	 */
	private String firstPhone;
	/**
	 * Check-code requests made for firstPhone in the current series; it picks the countdown length
	 * and blocks a fourth request.
	 */
	private int clicks = 0;
	private TimerTaskUtil mTimerTaskUtil;
	private CustomCodeView codeView;
	/**
	 * Optional static hook told about a successful registration just before the screen closes; the
	 * caller sets it, and nothing here clears it.
	 */
	public static RegisterCallbackInterface registerInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Activity上面的状态栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both window calls must come before setContentView, because requestWindowFeature cannot
		// be applied once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CPResourceUtil.getLayoutId(this, "lntsdk_activity_regesiter"));
		init();
		setListener();
	}

	private void init() {
		// 初始化控件
		mContext = this;
		mDialogWait = new DialogWait(this);
		mDialogWait.setTips(getString(CPResourceUtil.getStringId(mContext, "lntsdk_person_register_now")));

		etUserName = (EditText) findViewById(CPResourceUtil.getId(mContext,"lntsdk_person_register_et_user_name"));
		etPassword = (EditText) findViewById(CPResourceUtil.getId(mContext,"lntsdk_person_register_et_password"));
		etSurePsss = (EditText) findViewById(CPResourceUtil.getId(mContext,"lntsdk_person_register_et_sure_password"));
		etPhone = (EditText) findViewById(CPResourceUtil.getId(mContext, "lntsdk_person_register_et_phone"));
		etCheckCode = (EditText) findViewById(CPResourceUtil.getId(mContext,"lntsdk_person_register_et_check_code"));
		btnCheckCode = (Button) findViewById(CPResourceUtil.getId(mContext,"lntsdk_person_register_btn_check_code"));
		btnRegister = (Button) findViewById(CPResourceUtil.getId(mContext,"lntsdk_person_register_btn_register"));

		imgBreak = (ImageView) findViewById(CPResourceUtil.getId(mContext,"lntsdk_register_break_image"));
		checkCode = (EditText) findViewById(CPResourceUtil.getId(mContext,"lntsdk_register_check_code"));
		codeView = (CustomCodeView) findViewById(CPResourceUtil.getId(mContext,"lntsdk_register_btn_get_check_code"));
		// Publishes the private recharge_mac preferences through the static LNTReData.mShared
		// field, for other code that reads that field.
		LNTReData.mShared = getSharedPreferences("recharge_mac", Activity.MODE_PRIVATE);

	}

	private void setListener() {
		// 确认逻辑
		btnCheckCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String code = checkCode.getText().toString();
				if(!TextUtils.isEmpty(code)){
					// A match refreshes the picture code so the same one cannot be reused, then
					// sends the request; a mismatch clears the input and sends nothing.
					if(code.equals(codeView.getCodeText())){
						codeView.refreshCode();
						getCheckCode();
					}else{
						checkCode.setText("");
						ToastUtil.showToastLong(mContext,"lntsdk_code_fail");
					}
				}else{
					ToastUtil.showToastLong(mContext, "lntsdk_write_code");
				}
			}
		});

		// 注册逻辑
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				register();
			}
		});
		imgBreak.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	

	private void register() {
		if (!Verification.checkNetworkState(this)) {
			ToastUtil.showToastLong(mContext, "lntsdk_net_work_not_use");
			
			return;
		}
		// Marked first so that the reply to this request is handled as a registration reply.
		isRegister = true;
		// Fields are checked in this order: user name, password, confirmation, phone, check code.
		// The first failure shows its toast and nothing is sent.
		String userName = etUserName.getText().toString();
		String password = etPassword.getText().toString();
		String surePass = etSurePsss.getText().toString();
		String phone = etPhone.getText().toString();
		String checkCode = etCheckCode.getText().toString();
		// 校验
		if (Verification.verificationData(userName)) {
			ToastUtil.showToastLong(mContext, "lntsdk_user_name_null_error");
			
			return;
		}
		
		if (!Verification.checkUserName(mContext, userName)) {
			ToastUtil.showToastLong(mContext, "lntsdk_user_name_wrongful_error");
			return;
	
		}
		
		if (Verification.verificationData(password)) {
			ToastUtil.showToastLong(mContext, "lntsdk_password_null_error");
			return;
		}
		if (!Verification.checkPassword(mContext, password)) {
			ToastUtil.showToastLong(mContext, "lntsdk_password_wrongful_error");
			return;
		}

		if (Verification.verificationData(surePass)) {
			ToastUtil.showToastLong(mContext, "lntsdk_sure_password_null_error");
			return;
		}
		if (!Verification.equals(password, surePass)) {
			ToastUtil.showToastLong(mContext, "lntsdk_both_password_not_equal_error");
			return;
		}
		if (Verification.verificationData(phone)) {
			ToastUtil.showToastLong(mContext,"lntsdk_phone_null_error");
			return;
		}
		if (!Verification.isMobile(mContext, phone)) {
			ToastUtil.showToastLong(mContext, "lntsdk_phone_wrongful_error");
			return;
		}
		if (Verification.verificationData(checkCode)) {
			ToastUtil.showToastLong(mContext, "lntsdk_code_null_error");
			return;
		}
		// 请求网络连接
		mDialogWait.show();
		// The method map comes from the register method name resource and the parameters from
		// getParamentsHashMap. The task runs in the background and reports to this activity's
		// listener methods, which dismiss the wait dialog.
		HashMap<String, Object> methodHashMap = JsonUtil.getMethodHashMap(
				mContext,
				CPResourceUtil.getStringId(mContext, "lntsdk_method_register"));
		HashMap<String, Object> paramentsHashMap = getParamentsHashMap(
				userName, password, phone, checkCode);
		CallWebServiceAsyncTask task = new CallWebServiceAsyncTask(mContext);
		task.setOnParserJsonListener(this);
		task.execute(methodHashMap, paramentsHashMap);
		
		
		
	}

	private void getCheckCode() {
		// Counted before any check. A tap that fails only the network check still uses up one of
		// the three allowed requests, while an empty or invalid phone resets the count to 0.
		clicks++;
		isRegister = false;
		String phone = etPhone.getText().toString();
		// A number different from firstPhone starts a new series at 1, even after the limit was
		// reached. For example, three taps for one phone and then a tap for another gives count 4,
		// which is reset to 1 and gets a 30 second wait again.
		if(!TextUtils.isEmpty(firstPhone)){
			if(!firstPhone.equals(phone)){
				clicks = 1;
				firstPhone = etPhone.getText().toString();
			}
		}
		
		if(clicks < 4){
			
			if (Verification.checkNetworkState(mContext)) {
				if (Verification.verificationData(phone)) {
					ToastUtil.showToastLong(mContext,"lntsdk_phone_null_error");
					clicks = 0;
					return;
				}
				if (!Verification.isMobile(mContext, phone)) {
					ToastUtil.showToastLong(mContext, "lntsdk_phone_wrongful_error");
					clicks = 0;
					return;
				}
				if(clicks == 1){
					firstPhone = etPhone.getText().toString();
				}
				mTimerTaskUtil = new TimerTaskUtil();
				mTimerTaskUtil.setOnTimeTaskListener(this);
				// The countdown grows with each request in a series: 30, then 60, then 120
				// seconds. A fourth tap for the same phone gets the too-many toast instead.
				if(clicks == 1){
					mTimerTaskUtil.setTime(30);
				}
				else if(clicks == 2){
					mTimerTaskUtil.setTime(60);
				}
				else if(clicks == 3){
					mTimerTaskUtil.setTime(120);
				}
				// 加载数据...
				HashMap<String, Object> methodHashMap = JsonUtil.getMethodHashMap(
						mContext,
						CPResourceUtil.getStringId(mContext, "lntsdk_method_get_check_code"));
				HashMap<String, Object> paramentsHashMap = new HashMap<String, Object>();
				paramentsHashMap.put("phone", phone);
				CallWebServiceAsyncTask task = new CallWebServiceAsyncTask(mContext);
				task.setOnParserJsonListener(this);
				task.execute(methodHashMap, paramentsHashMap);
				// The button stays disabled until onCancelTimerListener re-enables it when the
				// countdown ends.
				btnCheckCode.setEnabled(false);
				mTimerTaskUtil.setUpdateTimeTask();
			} else {
				ToastUtil.showToastLong(mContext, "lntsdk_net_work_not_use");
				
			}
			
		}else{
			ToastUtil.showToastLong(mContext,"lntsdk_code_clicks_more");
		}
		
		
		
	}

	private HashMap<String, Object> getParamentsHashMap(String userName,
			String password, String phone, String checkCode) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("name", userName);
		hashMap.put("phone", phone);
		// Only the MD5 of the password's bytes, in the platform default charset, is sent, never
		// the typed text.
		hashMap.put("password", MD5.getMD5(password.getBytes()));
		hashMap.put("checkCode", checkCode);
		return hashMap;
	}

	@Override
	public void getJsonString(JSONObject jsonObject) {
		// 获得JSON数据
		Log.i("NFC", "jsonObject = " + jsonObject.toString());
		// Code 0 means the envelope was read. The body then holds its own code and message, and
		// that message is shown in every case that gets this far.
		int code = JsonUtil.getResultCode(jsonObject);
		if (code == 0) {
			JSONObject bodyJsonObject = JsonUtil.getResultBody(jsonObject);
			Log.i("NFC", "bodyJsonObject = " + bodyJsonObject);
			if (bodyJsonObject != null) {
				try {
					int result = bodyJsonObject.getInt("code");
					String message = bodyJsonObject.getString("message");
					Log.i("NFC", "========" + message + "=======" + result);
					if (message.equals(getString(CPResourceUtil.getStringId(mContext, "lntsdk_person_register_msg_already_exists"))) && register) {
						message = getString(CPResourceUtil.getStringId(mContext, "lntsdk_person_register_msg_already_exists"));
					}
					Toast.makeText(mContext, message , Toast.LENGTH_LONG).show();
					if (mDialogWait.isShowing()) {
						mDialogWait.dismiss();
					}
					// Any body code other than -11 counts as success. Only a registration reply
					// notifies registerInterface and closes the screen; a check-code reply just
					// shows its message.
					if (result != -11) {// 注册成功

						if(isRegister){
							if(registerInterface != null){
								registerInterface.onRegisterState();
							}
							finish();
						}
						
					}
				} catch (JSONException e) {
					// A body without an int code or a message string is handled like a failed
					// request.
					getJsonStringFail();
					ToastUtil.showToastLong(mContext, "lntsdk_date_get_fail");
				}
			} else {
				getJsonStringFail();
				ToastUtil.showToastLong(mContext, "lntsdk_date_get_fail");
			}
			
		} else {
			// 获得失败的信息
			if (mDialogWait.isShowing()) {
				mDialogWait.dismiss();
			}
			// On an envelope error the server's message is shown and the screen stays open.
			String message = JsonUtil.getResultMessage(jsonObject);
			Toast.makeText(mContext, message , Toast.LENGTH_LONG)
					.show();
		}
	}
	
	@Override
	public void onCancelTimerListener() {
		btnCheckCode.setText(getString(CPResourceUtil.getStringId(mContext, "lntsdk_person_register_btn_get_check_code")));
		btnCheckCode.setEnabled(true);
		btnCheckCode.invalidate();
	}
	
	@Override
	public void onTimerListener(int timer) {
		// Called with the seconds left. The label becomes an opening parenthesis, then the number,
		// then the suffix resource text.
		btnCheckCode.setText("(" + timer + getString(CPResourceUtil.getStringId(mContext, "lntsdk_person_register_btn_after_second_get_check_code")));
	}
	
	@Override
	protected void onDestroy() {
		// Stops a running countdown so that it does not go on calling this activity after it is
		// destroyed.
		if(mTimerTaskUtil != null){
			mTimerTaskUtil.cancelTimer();
		}
		super.onDestroy();
	}

	@Override
	public void getJsonStringFail() {
		if (mDialogWait.isShowing()) {
			mDialogWait.dismiss();
		}
		// Only registration failures set the register flag; check-code failures leave it
		// unchanged.
		if(isRegister){
			register = true;
		}
		
	}

}
