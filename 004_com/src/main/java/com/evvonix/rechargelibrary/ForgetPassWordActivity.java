/*
 * Drives a password reset screen. The user first types the picture code drawn by the custom code
 * view, then asks the server to send a verification code for a user name, and finally submits that
 * code with a new password. Both requests go through CallWebServiceAsyncTask with a method map
 * from JsonUtil and a parameter map, and the replies land in the two inner parser classes.
 * Send-code requests are counted per user name and capped at three, each starting a longer
 * countdown (30, 60, then 120) during which TimerTaskUtil keeps the button disabled and relabels
 * it through this activity's timer callbacks.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvonix.rechargelibrary.http.CallWebServiceAsyncTask;
import com.evvonix.rechargelibrary.http.OnParserJsonListener;
import com.evvonix.rechargelibrary.impl.OnTimeTaskListener;
import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.DialogWait;
import com.evvonix.rechargelibrary.util.JsonUtil;
import com.evvonix.rechargelibrary.util.MD5;
import com.evvonix.rechargelibrary.util.TimerTaskUtil;
import com.evvonix.rechargelibrary.util.ToastUtil;
import com.evvonix.rechargelibrary.util.Verification;
import com.evvonix.rechargelibrary.view.CustomCodeView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassWordActivity extends Activity implements OnTimeTaskListener{

	private EditText etUserName;
	private EditText etCheckCode;
	private EditText etNewPass;
	private EditText etSurePass;
	private EditText checkCode ;
	private  CustomCodeView codeView;
	private Button btnCheckCode;
	private Button btnUpdate;
	private ImageView imgBreak;
	private Context mContext;
	/**
	 * Counts send-code requests for the current user name: 1 to 3 pick the countdown length, 4 or
	 * more is refused, and a failed pre-check sets it back to 0.
	 */
	private int clicks = 0;
	/**
	 * A new instance is made for every accepted request, and only the latest one is cancelled in
	 * onDestroy.
	 */
	private TimerTaskUtil mTimerTaskUtil;
	/**
	 * Name used on the first accepted request of the current run; typing a different name restarts
	 * the count at 1.
	 */
	private String firstUserName;
	private DialogWait mDialogWait;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CPResourceUtil.getLayoutId(this, "lntsdk_activity_forget_pass_word"));
		// initView must run before setListener, because the listeners are attached to the views it
		// looks up.
		initView();
		setListener();
	}
	
	private void initView(){
		mContext = this;
		mDialogWait = new DialogWait(mContext);
		etUserName = (EditText)findViewById(CPResourceUtil.getId(mContext, "lntsdk_forget_password_et_user_name"));
		etCheckCode = (EditText)findViewById(CPResourceUtil.getId(mContext, "lntsdk_forget_password_et_check_code"));
		etNewPass = (EditText)findViewById(CPResourceUtil.getId(mContext, "lntsdk_forget_password_et_password"));
		etSurePass = (EditText)findViewById(CPResourceUtil.getId(mContext, "lntsdk_forget_password_et_sure_password"));
		btnCheckCode = (Button)findViewById(CPResourceUtil.getId(mContext, "lntsdk_forget_password_btn_get_check_code"));
		btnUpdate = (Button)findViewById(CPResourceUtil.getId(mContext, "lntsdk_forget_password_btn_update"));
		imgBreak = (ImageView)findViewById(CPResourceUtil.getId(mContext, "lntsdk_forget_pass_break_image"));
		// checkCode holds the typed picture code compared against codeView, while etCheckCode
		// holds the code the server sends.
		checkCode= (EditText)findViewById(CPResourceUtil.getId(mContext, "lntsdk_forget_check_code"));
		codeView=(CustomCodeView)findViewById(CPResourceUtil.getId(mContext,"lntsdk_forget_btn_get_check_code"));
	}
	
	private void setListener(){
		btnCheckCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picture code must match codeView's current text before any server request;
				// on a mismatch the entry is cleared so the user has to retype it.
				String code = checkCode.getText().toString();
		        if (TextUtils.isEmpty(code)) {
		        	ToastUtil.showToastLong(mContext, "lntsdk_write_code");
		        }else if (!code.equals(codeView.getCodeText())) {
		        checkCode.setText("");	
		        ToastUtil.showToastLong(mContext, "lntsdk_code_fail");
		        } else{ 
		        	// The picture is redrawn after a match, so the same typed value cannot pass a
		        	// second time.
		        	codeView.refreshCode();
				getCheckCode();
		        }
			}
		});
		btnUpdate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updatePassWord();
			}
		});
		imgBreak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgetPassWordActivity.this.finish();
			}
		});
	}
	
	/**
	 * The count goes up before the name check, so a trace for one name reads 1 (30), 2 (60), 3
	 * (120), then a refusal on the 4th click; switching names on the 3rd click makes it 1 again
	 * with a 30 countdown. Before the first accepted request firstUserName is empty, so no reset
	 * can happen.
	 */
	private void getCheckCode(){
		clicks ++;
		String userName = etUserName.getText().toString();
		if(!TextUtils.isEmpty(firstUserName) && !firstUserName.equals(userName)){
			clicks = 1;
			firstUserName = etUserName.getText().toString();
		}
		if(clicks< 4){
			if(!Verification.checkNetworkState(mContext)){
				ToastUtil.showToastLong(mContext, "lntsdk_net_work_not_use");
				// Each failed pre-check sets the count to 0, so earlier accepted requests stop
				// counting toward the limit as well.
				clicks =0;
				return;
			}
			if(Verification.verificationData(userName)){
				ToastUtil.showToastLong(mContext, "lntsdk_user_name_null_error");
				clicks =0;
				return;
			}
			if(!Verification.checkUserName(mContext, userName)){
				ToastUtil.showToastLong(mContext, "lntsdk_user_name_wrongful_error");
				clicks =0;
				return;
			}
			mTimerTaskUtil = new TimerTaskUtil();
			// This activity is the listener, so onTimerListener and onCancelTimerListener drive
			// the button label while the countdown runs.
			mTimerTaskUtil.setOnTimeTaskListener(this);
			if(clicks == 1){
				firstUserName = etUserName.getText().toString();
			}
			if(clicks == 1){
				mTimerTaskUtil.setTime(30);
			}else if(clicks == 2){
				mTimerTaskUtil.setTime(60);
			}else if(clicks == 3){
				mTimerTaskUtil.setTime(120);
			}
			
			// The reply is handled asynchronously by ParserCheckCode; the button is disabled and
			// the countdown starts right after dispatch, without waiting for the reply.
			final HashMap<String,Object> methodHashMap = JsonUtil.getMethodHashMap(mContext, CPResourceUtil.getStringId(mContext, "lntsdk_method_get_check_code"));
			HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
			paramsHashMap.put("name", userName);
			CallWebServiceAsyncTask task = new CallWebServiceAsyncTask(mContext);
			task.setOnParserJsonListener(new ParserCheckCode());
			task.execute(methodHashMap, paramsHashMap);
			
			btnCheckCode.setEnabled(false);
			mTimerTaskUtil.setUpdateTimeTask();
		}else{
			ToastUtil.showToastLong(mContext, "lntsdk_code_clicks_more");
		}
	}
	
	/**
	 * Checks run in a fixed order (name empty, name format, new password empty and format,
	 * confirmation empty and format, equality, server code empty) and only the first failure is
	 * shown.
	 */
	private void updatePassWord(){
		String userName = etUserName.getText().toString();
		String checkCode = etCheckCode.getText().toString();
		String newPass = etNewPass.getText().toString();
		String surePass = etSurePass.getText().toString();
		if(Verification.verificationData(userName)){
			ToastUtil.showToastLong(mContext, "lntsdk_user_name_null_error");
			return;
		}
		if(!Verification.checkUserName(mContext, userName)){
			ToastUtil.showToastLong(mContext, "lntsdk_user_name_wrongful_error");
			return;
		}
		if(Verification.verificationData(newPass)){
			ToastUtil.showToastLong(mContext, "lntsdk_password_null_error");
			return;
		}
		if(!Verification.checkPassword(mContext, newPass)){
			ToastUtil.showToastLong(mContext, "lntsdk_password_wrongful_error");
			return;
		}
		if(Verification.verificationData(surePass)){
			ToastUtil.showToastLong(mContext, "lntsdk_sure_password_null_error");
			return;
		}
		if(!Verification.checkPassword(mContext, surePass)){
			ToastUtil.showToastLong(mContext, "lntsdk_sure_password_wrongful_error");
			return;
		}
		if(!Verification.equals(newPass, surePass)){
			ToastUtil.showToastLong(mContext, "lntsdk_both_password_not_equal_error");
			return;
		}
		if(Verification.verificationData(checkCode)){
			ToastUtil.showToastLong(mContext, "lntsdk_code_null_error");
			return;
		}
		mDialogWait.setTips("真正提交...");
		HashMap<String,Object> methodHashMap = JsonUtil.getMethodHashMap(mContext, 
				CPResourceUtil.getStringId(mContext, "lntsdk_method_forget_pass"));
		// The new password is hashed inside getParamentsHashMap, not here.
		HashMap<String, Object> paramsHashMap = getParamentsHashMap(userName, checkCode, newPass);
		CallWebServiceAsyncTask task = new CallWebServiceAsyncTask(mContext);
		task.setOnParserJsonListener(new ParserUpdatePassword());
		task.execute(methodHashMap, paramsHashMap);
	}
	
	/**
	 * Name and code are sent as typed; the password is sent as the MD5 of its default-charset
	 * bytes, the same form LoginActivity.getParaments uses.
	 */
	private HashMap<String, Object> getParamentsHashMap(String userName,String checkCode,String password){
		HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
		paramsHashMap.put("name", userName);
		paramsHashMap.put("code", checkCode);
		paramsHashMap.put("password", MD5.getMD5(password.getBytes()));
		return paramsHashMap;
	}
	/**
	 * An outer result code of 0 with a body shows the body's "message"; any other code shows
	 * JsonUtil's result message. The wait dialog is dismissed either way.
	 */
	private class ParserCheckCode implements OnParserJsonListener{
		@Override
		public void getJsonString(JSONObject jsonObject) {
			int code = JsonUtil.getResultCode(jsonObject);
			if(code == 0){
				JSONObject bodyJsonObject = JsonUtil.getResultBody(jsonObject);
				if(bodyJsonObject != null){
					try{
						if(mDialogWait.isShowing()){
							mDialogWait.dismiss();
						}
						String message = bodyJsonObject.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					}catch(JSONException e){
						// A missing "message" key is only logged, so the user gets no toast.
						e.printStackTrace();
					}
				}
			}else{
				if(mDialogWait.isShowing()){
					mDialogWait.dismiss();
				}
				String message = JsonUtil.getResultMessage(jsonObject);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void getJsonStringFail() {
			if(mDialogWait.isShowing()){
				mDialogWait.dismiss();
			}
		}
	}
	/**
	 * Success is judged on two levels: the outer result code and then the body's own "code". Only
	 * a body code of 0 closes the screen, and the message is still toasted after finish is called.
	 */
	private class ParserUpdatePassword implements OnParserJsonListener{
		@Override
		public void getJsonString(JSONObject jsonObject) {
			int code = JsonUtil.getResultCode(jsonObject);
			if(code == 0){
				JSONObject bodyJsonObject = JsonUtil.getResultBody(jsonObject);
				if(bodyJsonObject != null){
					try{
						int result = bodyJsonObject.getInt("code");
						if(result == 0){
							ForgetPassWordActivity.this.finish();
						}
						String message = bodyJsonObject.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}else{
				String message = JsonUtil.getResultMessage(jsonObject);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void getJsonStringFail() {
			
		}		
	}

	/**
	 * Runs when the countdown ends and is the only place that re-enables the send-code button.
	 */
	@Override
	public void onCancelTimerListener() {
		btnCheckCode.setEnabled(true);
		btnCheckCode.setText("获取验证码");
		btnCheckCode.invalidate();
	}

	@Override
	public void onTimerListener(int time) {
		// Shows the seconds left, for example 25 gives "(25)后获取验证码".
		btnCheckCode.setText("("+time +")后获取验证码");
	}
	
	@Override
	protected void onDestroy() {
		// Stops the countdown started by the most recent request before the activity goes away.
		if(mTimerTaskUtil != null){
			mTimerTaskUtil.cancelTimer();
		}
		super.onDestroy();
	}
}
