/*
 * Runs a full-screen form for changing the password of the user named by the userName intent
 * extra. A tap on the update button validates the old, new and confirmation fields. It then sends
 * the name with MD5 hashes of the old and new passwords to the update-password web method through
 * an asynchronous task. The reply arrives in getJsonString, which closes the screen only when the
 * body code is 0 and otherwise shows the server's message; getJsonStringFail just dismisses the
 * wait dialog.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvonix.rechargelibrary.http.CallWebServiceAsyncTask;
import com.evvonix.rechargelibrary.http.OnParserJsonListener;
import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.DialogWait;
import com.evvonix.rechargelibrary.util.JsonUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.MD5;
import com.evvonix.rechargelibrary.util.ToastUtil;
import com.evvonix.rechargelibrary.util.Verification;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePassActivity extends Activity implements OnParserJsonListener{

	private Context mContext;
	private EditText etOldPass;
	private EditText etNewPass;
	private EditText etSurePass;
	private Button btnUpdate;
	private DialogWait mDialogWait;
	private String mUserName;
	private ImageView imgBreak;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉Activity上面的状态栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CPResourceUtil.getLayoutId(this, "lntsdk_activity_update_pass"));
		initView();
		setListener();
	}
	private void initView(){
		//初始化控件
		mContext = this;
		mDialogWait = new DialogWait(this);
		mDialogWait.setTips("正在修改...");
		
		// Read once here; updatePassword checks it with the same empty-field test as the typed
		// fields before sending anything.
		mUserName = getIntent().getStringExtra("userName");
		etOldPass = (EditText) findViewById(CPResourceUtil.getId(mContext, "lntsdk_update_password_et_old_pass"));
		etNewPass = (EditText) findViewById(CPResourceUtil.getId(mContext, "lntsdk_update_password_et_new_pass"));
		etSurePass = (EditText) findViewById(CPResourceUtil.getId(mContext, "lntsdk_update_password_et_sure_pass"));
		btnUpdate = (Button) findViewById(CPResourceUtil.getId(mContext, "lntsdk_update_password_btn_update"));
		imgBreak = (ImageView) findViewById(CPResourceUtil.getId(mContext, "lntsdk_update_pass_break_image"));
		
		// Sets the same static preferences field that the registration screen sets.
		LNTReData.mShared = getSharedPreferences("recharge_mac",
				Activity.MODE_PRIVATE);
		
		
		
	}
	private void setListener(){
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updatePassword();
				
				
			}
		});
		imgBreak.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void updatePassword(){
		if (!Verification.checkNetworkState(mContext)) {
			ToastUtil.showToastLong(mContext, "lntsdk_net_work_not_use");
			return;
		}
		// Checks run in this order: user name, then each of the three fields for emptiness, then
		// the password rule for the new and confirmation passwords, then their equality. The first
		// failure shows a toast and returns.
		String oldPass = etOldPass.getText().toString();
		String newPass = etNewPass.getText().toString();
		String surePass = etSurePass.getText().toString();
		/**
		 * 校验
		 */
		if (Verification.verificationData(mUserName)) {
			ToastUtil.showToastLong(mContext, "lntsdk_update_password_username_null_error");
					
			return;
		}
		if (Verification.verificationData(oldPass)) {
			ToastUtil.showToastLong(mContext, "lntsdk_update_password_old_pass_null_error");
			return;
		}
		if (Verification.verificationData(newPass)) {
			ToastUtil.showToastLong(mContext, "lntsdk_update_password_new_pass_null_error");
			return;
		}
		if (Verification.verificationData(surePass)) {
			ToastUtil.showToastLong(mContext, "lntsdk_update_password_sure_pass_null_error");
			return;
		}
		// Only the new and confirmation passwords must meet the password rule; the old one is
		// checked only for emptiness.
		if (!Verification.checkPassword(mContext, newPass)) {
			ToastUtil.showToastLong(mContext, "lntsdk_password_wrongful_error");
			return;
		}
		
		if (!Verification.checkPassword(mContext, surePass)) {
			ToastUtil.showToastLong(mContext, "lntsdk_password_wrongful_error");
			return;
		}
		if (!Verification.equals(newPass, surePass)) {
			ToastUtil.showToastLong(mContext, "lntsdk_both_password_not_equal_error");
			return;
		}
		// The dialog is dismissed by whichever listener method the task calls.
		mDialogWait.show();
		/**
		 * 请求网络连接
		 */
		HashMap<String, Object> methodHashMap = JsonUtil.getMethodHashMap(
				mContext, CPResourceUtil.getStringId(mContext, "lntsdk_method_update_pass"));
		HashMap<String, Object> paramentHashMap = getParamentsHashMap(oldPass, newPass);
		
		CallWebServiceAsyncTask task = new CallWebServiceAsyncTask(mContext);
		task.setOnParserJsonListener(this);
		task.execute(methodHashMap,paramentHashMap);
		
	}
	
	/**
	 * Both passwords go out as MD5 hashes of their default-charset bytes, the same way
	 * registration sends its password.
	 */
	private HashMap<String, Object> getParamentsHashMap(String oldPass, String newPass) {
		HashMap<String, Object> paramentHashMap = new HashMap<String, Object>();
		paramentHashMap.put("name", mUserName);
		paramentHashMap.put("password", MD5.getMD5(oldPass.getBytes()));
		paramentHashMap.put("newPassword", MD5.getMD5(newPass.getBytes()));
		return paramentHashMap;
	}
	@Override
	public void getJsonString(JSONObject jsonObject) {
		//获得JSON数据
		int code = JsonUtil.getResultCode(jsonObject);
		if(code == 0){
			JSONObject bodyJsonObject = JsonUtil.getResultBody(jsonObject);
			if (bodyJsonObject != null) {
				
				try {
					// finish() is requested before the message is read. So a code-0 body without a
					// message still closes the screen and also shows the data-failure toast.
					int result = bodyJsonObject.getInt("code");
					if (mDialogWait.isShowing()) {
						mDialogWait.dismiss();
					}
					// Any non-zero body code keeps the form open; the server message is shown
					// either way.
					if(result == 0){
						finish();
					}
					String message = bodyJsonObject.getString("message");
					Toast.makeText(mContext, message , Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					getJsonStringFail();
					ToastUtil.showToastLong(mContext, "lntsdk_date_get_fail");
				}
				
			} else {
				getJsonStringFail();
				ToastUtil.showToastLong(mContext, "lntsdk_date_get_fail");
			}
		}else{
			// On an envelope error the dialog closes, the server's message is shown, and the form
			// stays open.
			if (mDialogWait.isShowing()) {
				mDialogWait.dismiss();
			}
			//获得失败的信息
			String message = JsonUtil.getResultMessage(jsonObject);
			Toast.makeText(mContext, message , Toast.LENGTH_LONG).show();
		}
		
	}
	@Override
	public void getJsonStringFail() {
		// Unlike the registration screen, this keeps no state; a failed request only closes the
		// wait dialog.
		if (mDialogWait.isShowing()) {
			mDialogWait.dismiss();
		}
		
	}
}
