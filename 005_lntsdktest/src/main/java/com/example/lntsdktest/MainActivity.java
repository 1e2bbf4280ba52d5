package com.example.lntsdktest;

import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.android.bluetoothlegatt.BLEProvider;
import com.evvonix.rechargelibrary.impl.BalanceCallbackInterface;
import com.evvonix.rechargelibrary.impl.BalanceUtil;
import com.evvonix.rechargelibrary.impl.ComplaintQueryUtil;
import com.evvonix.rechargelibrary.impl.ComplaintUtil;
import com.evvonix.rechargelibrary.impl.ForgetPassUtil;
import com.evvonix.rechargelibrary.impl.LoginCallbackInterface;
import com.evvonix.rechargelibrary.impl.LoginUtil;
import com.evvonix.rechargelibrary.impl.RechargeCallbackInterface;
import com.evvonix.rechargelibrary.impl.RechargeUtil;
import com.evvonix.rechargelibrary.impl.RecordCallbackInterface;
import com.evvonix.rechargelibrary.impl.RecordUtil;
import com.evvonix.rechargelibrary.impl.RegisterCallbackInterface;
import com.evvonix.rechargelibrary.impl.RegisterUtil;
import com.evvonix.rechargelibrary.impl.UpdatePassUtil;

/**
 * The test app's launcher: one button per SDK entry point, as a host app calls it, and the
 * result of each callback below them. Link type and MAC are typed in; the UI is built in code so
 * the SDK's resources, found by name, stay as they are.
 */
public class MainActivity extends Activity {

	private EditText etType;
	private EditText etMac;
	private TextView tvResult;
	/** The user the login callback reported; every entry that needs a user hands the SDK this name, its own userid. */
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		etType = new EditText(this);
		etType.setHint("Link type 200-206");
		etType.setInputType(InputType.TYPE_CLASS_NUMBER);
		etType.setText("200");
		layout.addView(etType);
		etMac = new EditText(this);
		etMac.setHint("MAC (bands 200, 204-206)");
		layout.addView(etMac);

		addEntry(layout, "Login", new OnClickListener() {
			public void onClick(View v) {
				LoginUtil.login(MainActivity.this, userName != null, userName,
						new LoginCallbackInterface() {
							public void onLoginState(boolean state, String id, String name) {
								userName = name;
								show("Login: " + state + ", user " + name + " (" + id + ")");
							}
						});
			}
		});
		addEntry(layout, "Register", new OnClickListener() {
			public void onClick(View v) {
				RegisterUtil.register(MainActivity.this, new RegisterCallbackInterface() {
					public void onRegisterState() {
						show("Register: done");
					}
				});
			}
		});
		addEntry(layout, "Forgot password", new OnClickListener() {
			public void onClick(View v) {
				ForgetPassUtil.forgetPass(MainActivity.this);
			}
		});
		addEntry(layout, "Change password", new OnClickListener() {
			public void onClick(View v) {
				UpdatePassUtil.updatePass(MainActivity.this, userName);
			}
		});
		addEntry(layout, "Balance", new OnClickListener() {
			public void onClick(View v) {
				BalanceCallbackInterface callback = new BalanceCallbackInterface() {
					public void onSuccess(String status, String balance, String cardNo, String extra) {
						show("Balance: " + balance + " yuan, card " + cardNo
								+ (extra == null ? "" : ", " + extra));
					}

					public void onFail(String reason) {
						show("Balance failed: " + reason);
					}
				};
				int type = linkType();
				if (type > RechargeUtil.LINKLOVE) {
					BalanceUtil.queryBleBalance(MainActivity.this, MainActivity.this, type,
							mac(), null, true, callback);
				} else {
					BalanceUtil.queryBalance(MainActivity.this, MainActivity.this, type, mac(),
							null, true, callback);
				}
			}
		});
		addEntry(layout, "Records", new OnClickListener() {
			public void onClick(View v) {
				RecordCallbackInterface callback = new RecordCallbackInterface() {
					public void onSuccess(String status, List<Map<String, Object>> list) {
						StringBuilder sb = new StringBuilder("Records: " + list.size());
						for (Map<String, Object> item : list) {
							sb.append("\n").append(item.get("sh_date")).append("  ")
									.append(item.get("sh_type")).append("  ")
									.append(item.get("sh_cost"));
						}
						show(sb.toString());
					}

					public void onFail(String reason) {
						show("Records failed: " + reason);
					}
				};
				int type = linkType();
				if (type > RechargeUtil.LINKLOVE) {
					RecordUtil.recordBleQuery(MainActivity.this, MainActivity.this, type, mac(),
							true, callback);
				} else {
					RecordUtil.recordQuery(MainActivity.this, MainActivity.this, type, mac(), true,
							callback);
				}
			}
		});
		addEntry(layout, "Top-up", new OnClickListener() {
			public void onClick(View v) {
				RechargeCallbackInterface callback = new RechargeCallbackInterface() {
					public void onSuccess(String status) {
						show("Top-up: " + status);
					}

					public void onFail(String reason) {
						show("Top-up failed: " + reason);
					}
				};
				int type = linkType();
				if (type > RechargeUtil.LINKLOVE) {
					RechargeUtil.bleRecharge(MainActivity.this, type, mac(), userName, callback);
				} else {
					RechargeUtil.recharge(MainActivity.this, type, mac(), userName, callback);
				}
			}
		});
		addEntry(layout, "Complaint", new OnClickListener() {
			public void onClick(View v) {
				ComplaintUtil.Complaint(MainActivity.this, userName);
			}
		});
		addEntry(layout, "Complaint history", new OnClickListener() {
			public void onClick(View v) {
				ComplaintQueryUtil.ComplaintQuery(MainActivity.this, userName);
			}
		});

		tvResult = new TextView(this);
		layout.addView(tvResult);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	private void addEntry(LinearLayout layout, String label, OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		layout.addView(button);
	}

	/** The typed link type; 204 needs the host's Bluetooth base handed in before the call. */
	private int linkType() {
		int type;
		try {
			type = Integer.parseInt(etType.getText().toString().trim());
		} catch (NumberFormatException e) {
			type = RechargeUtil.BLUETOOTH;
		}
		if (type == RechargeUtil.LINKLOVE) {
			RechargeUtil.setBluetoothBase(getApplicationContext(), new BLEProvider());
		}
		return type;
	}

	private String mac() {
		return etMac.getText().toString().trim();
	}

	/** Callbacks may come from the SDK's own threads. */
	private void show(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				tvResult.setText(text);
			}
		});
	}
}
