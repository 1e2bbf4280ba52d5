/*
 * Logs a user in against the web service and then runs the follow-up action that flag selects. Two
 * layouts are chosen from the launching intent's "user_name" and "login_state" extras: a full
 * name-and-password form, or a welcome view that asks only for the password of the passed-in name,
 * with a switch link back to the full form. login validates input, shows the wait dialog and runs
 * CallWebServiceAsyncTask with this activity as the JSON listener. getJsonString and
 * getJsonStringFail then receive the reply, store the name through LNTReData on success and finish
 * the activity.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvonix.rechargelibrary.http.CallWebServiceAsyncTask;
import com.evvonix.rechargelibrary.http.OnParserJsonListener;
import com.evvonix.rechargelibrary.impl.ComplaintQueryUtil;
import com.evvonix.rechargelibrary.impl.ComplaintUtil;
import com.evvonix.rechargelibrary.impl.LoginCallbackInterface;
import com.evvonix.rechargelibrary.impl.RechargeCallbackInterface;
import com.evvonix.rechargelibrary.impl.RechargeUtil;
import com.evvonix.rechargelibrary.impl.RegisterCallbackInterface;
import com.evvonix.rechargelibrary.impl.RegisterUtil;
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

public class LoginActivity extends Activity implements OnParserJsonListener {
	private EditText etLoginUserName;
	private EditText etLoginPass;
	private TextView register;// 用户注册对象

	/**
	 * Password field of the welcome view, read when login_type is false.
	 */
	private EditText etlogin_Pass;
	private Button btnLogin;
	private TextView tvForgetPassword;
	/**
	 * Set when the request is sent, so the reply handler stores and reports the name that was
	 * actually submitted.
	 */
	private String mLoginUserName;
	private Context mContext;
	private LinearLayout layout_one;
	private LinearLayout layout_two;
	private LinearLayout layout_img;
	private TextView text_userName;
	private TextView text_qihuan;
	private ImageView imgBreak;
	private DialogWait mDialogWait;
	private String userName;
	/**
	 * Copied from the "login_state" extra and used only to pick the starting layout.
	 */
	private boolean loginType;
	/**
	 * True while the full form is shown; login reads it to decide which fields supply the name and
	 * password.
	 */
	private boolean login_type;
	/**
	 * Selects the action after a successful login: 0 reports to loginInterface, 1 and 2 start an
	 * activity, 3 and 4 open complaint flows, and 5 starts a recharge.
	 */
	private int flag = 0;
	/**
	 * Passed as a string "view" extra only in the flag 1 branch.
	 */
	private int view = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CPResourceUtil.getLayoutId(this,
				"lntsdk_activity_login"));
		initView();
		setListener();
	}

	private void initView() {
		mContext = this;
		mDialogWait = new DialogWait(LoginActivity.this);
		mDialogWait.setTips("正在登录...");
		// Points LNTReData at the preferences file that getJsonString later writes the user name
		// to.
		LNTReData.mShared = getSharedPreferences("recharge_mac", Context.MODE_PRIVATE);
		etLoginUserName = (EditText) findViewById(CPResourceUtil.getId(mContext,
				"person_et_login_user_name"));
		etLoginPass = (EditText) findViewById(CPResourceUtil.getId(mContext,
				"person_et_login_pass"));
		btnLogin = (Button) findViewById(CPResourceUtil.getId(mContext,
				"person_btn_login"));
		tvForgetPassword = (TextView) findViewById(CPResourceUtil.getId(
				mContext, "person_login_forget_pass"));
		layout_one = (LinearLayout) findViewById(CPResourceUtil.getId(mContext,
				"login_layout_view_one"));
		layout_two = (LinearLayout) findViewById(CPResourceUtil.getId(mContext,
				"login_layout_view_two"));
		layout_img = (LinearLayout) findViewById(CPResourceUtil.getId(mContext,
				"login_layout_view_img"));
		text_userName = (TextView) findViewById(CPResourceUtil.getId(mContext,
				"person_tv_login_msg"));
		text_qihuan = (TextView) findViewById(CPResourceUtil.getId(mContext,
				"person_login_qihuan"));

		etlogin_Pass = (EditText) findViewById(CPResourceUtil.getId(mContext,
				"login_editText_password"));
		imgBreak = (ImageView) findViewById(CPResourceUtil.getId(mContext,
				"lntsdk_login_break_image"));
		register = (TextView) findViewById(CPResourceUtil.getId(mContext,
				"lntsdk_login_register"));// 注册的文本

		userName = getIntent().getStringExtra("user_name");
		loginType = getIntent().getBooleanExtra("login_state", false);
		// The full form appears unless login_state is true and a non-empty name was passed; for
		// example, login_state true with an empty name still shows the full form.
		if (!(loginType && (!TextUtils.isEmpty(userName)))) {// 没有user没有登录过
			layout_two.setVisibility(View.GONE);
			layout_img.setVisibility(View.GONE);
			layout_one.setVisibility(View.VISIBLE);
			text_qihuan.setVisibility(View.GONE);
			login_type = true;
		} else {
			text_userName.setText("欢迎" + userName);
			layout_two.setVisibility(View.VISIBLE);
			layout_img.setVisibility(View.VISIBLE);
			text_qihuan.setVisibility(View.VISIBLE);
			layout_one.setVisibility(View.GONE);
			login_type = false;
		}
	}

	private void setListener() {
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		tvForgetPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				forgetPasswordUI();
			}
		});

		text_qihuan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_two.setVisibility(View.GONE);
				layout_img.setVisibility(View.GONE);
				text_qihuan.setVisibility(View.GONE);
				layout_one.setVisibility(View.VISIBLE);
				login_type = true;
			}
		});

		imgBreak.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});

		register.setOnClickListener(new OnClickListener() {// 点击注册进入注册页
			@Override
			public void onClick(View v) {
				RegisterUtil.register(mContext,
						new RegisterCallbackInterface() {
							@Override
							public void onRegisterState() {
							}
						});
			}
		});
	}
	
	private void forgetPasswordUI(){
		Intent intent = new Intent(mContext, ForgetPassWordActivity.class);
		startActivity(intent);
	}

	private void login() {
		if (Verification.checkNetworkState(mContext)) {
			String loginUserName = "";
			String loginPass = "";
				// Only the full form's user name is trimmed; in welcome mode the name comes from
				// the intent as given.
				if (login_type) {
					loginUserName = etLoginUserName.getText().toString().trim();
					loginPass = etLoginPass.getText().toString();
				} else {
					loginUserName = userName;
					loginPass = etlogin_Pass.getText().toString();
				}
			if (Verification.verificationData(loginUserName)) {
				ToastUtil
						.showToastLong(mContext, "lntsdk_user_name_null_error");
				return;
			}
			if (Verification.verificationData(loginPass)) {
				ToastUtil.showToastLong(mContext, "lntsdk_password_null_error");
				return;
			}
			// Only the password format is checked here; the user name is just tested for
			// emptiness.
			if (!Verification.checkPassword(mContext, loginPass)) {
				ToastUtil.showToastLong(mContext,
						"lntsdk_password_wrongful_error");
				return;
			}
			mDialogWait.show();
			mLoginUserName = loginUserName;
			HashMap<String, Object> methodMap = JsonUtil.getMethodHashMap(
					mContext, CPResourceUtil.getStringId(mContext,
							"lntsdk_method_login"));
			HashMap<String, Object> paraments = getParaments(loginUserName,
					loginPass);
			CallWebServiceAsyncTask task = new CallWebServiceAsyncTask(mContext);
			task.setOnParserJsonListener(this);
			task.execute(methodMap, paraments);
		} else {
			ToastUtil.showToastLong(mContext, "lntsdk_net_work_not_use");
		}

	}

	/**
	 * Public and static so other code can build the same login parameters: plain name, and
	 * password as the MD5 of its default-charset bytes.
	 */
	public static HashMap<String, Object> getParaments(String loginUserName,
			String passWord) {
		HashMap<String, Object> paraments = new HashMap<String, Object>();
		paraments.put("name", loginUserName);
		paraments.put("password", MD5.getMD5(passWord.getBytes()));
		return paraments;
	}

	/**
	 * The reply is read on two levels: an outer result code of 0, then a body whose own "code" of
	 * 0 means the login succeeded. Any other body code shows the body's "message"; a missing body
	 * or a non-zero outer code dismisses the dialog and shows an error.
	 */
	@Override
	public void getJsonString(JSONObject jsonObject) {
		try {
			int code = JsonUtil.getResultCode(jsonObject);
			if (code == 0) {
				JSONObject bodyJsonObject = JsonUtil.getResultBody(jsonObject);
				Log.i("LNT", "LoginActivity json = " + bodyJsonObject);
				if (bodyJsonObject != null) {
					int result = bodyJsonObject.getInt("code");
					if (result == 0) {
						String userId = bodyJsonObject.getString("userId");// 获取用户ID
						LNTReData.putString("UserName", mLoginUserName);
						if (flag == 0) {
							if (mDialogWait.isShowing()) {
								mDialogWait.dismiss();
							}
							// loginInterface is static, so the callback receives whatever was
							// assigned to it before this reply arrived.
							loginInterface.onLoginState(true, userId, mLoginUserName);
						} else if (flag == 1) {
							Intent intent = new Intent();
							intent.setClassName("", "");
							intent.putExtra("view", String.valueOf(view));
							intent.putExtra("connect_type",
									LNTReData.connect_type);
							startActivity(intent);
						} else if (flag == 2) {
							Intent intent = new Intent();
							intent.setClassName("", "");
							startActivity(intent);
						} else if (flag == 3) {// 表示是查询投诉
							ComplaintQueryUtil.ComplaintQuery(
									LoginActivity.this, mLoginUserName);
						} else if (flag == 4) {// 表示是用户直接投诉
							ComplaintUtil.Complaint(LoginActivity.this,
									mLoginUserName);
						} else if(flag == 5){
							// The recharge flow reports back through showToast, still using this
							// activity as its context.
							RechargeUtil.recharge(this,202,mLoginUserName,"",new RechargeCallbackInterface() {
								
								@Override
								public void onSuccess(String msg) {
									showToast(msg);
								}
								
								@Override
								public void onFail(String error) {
									showToast(error);
									
								}
							});
						}
						// Runs after every successful login whatever the flag, so the login screen
						// never stays open once the follow-up has started.
						LoginActivity.this.finish();
					} else {
						if (mDialogWait.isShowing()) {
							mDialogWait.dismiss();
						}
						String message = bodyJsonObject.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					getJsonStringFail();
					ToastUtil.showToastLong(mContext, "lntsdk_date_get_fail");
				}
			} else {
				getJsonStringFail();
				String message = JsonUtil.getResultMessage(jsonObject);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			getJsonStringFail();
			ToastUtil.showToastLong(mContext, "lntsdk_date_get_fail");
		}

	}

	@Override
	public void getJsonStringFail() {
		if (mDialogWait.isShowing()) {
			mDialogWait.dismiss();
		}
	}

	/**
	 * Shared by every instance and read only in the flag 0 branch of getJsonString.
	 */
	public static LoginCallbackInterface loginInterface;


	/**
	 * Uses this activity as the context, for the recharge callback messages.
	 */
	private void showToast(String msg){
		Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
	}
}
