/*
 * Shows the result of a recharge from static LNTReData fields: order number, card number, amount
 * and, when recharge failed, balance. Its one button reports success to the stored callback,
 * clears the shared NFC, business and OMA state, and closes the screen.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.OMAUtil;

public class ConfirmActivity extends Activity {
	private TextView cz_ok_order, cz_ok_cost, lntsdk_cz_ok_cardid, lntsdk_cz_ok_date;
	private Button cz_ok_button;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getResources().getIdentifier("lntsdk_activity_recharge_confirm", "layout", getPackageName()));
		init();
	}

	private void init(){
		cz_ok_order = (TextView)findViewById(getResources().getIdentifier("lntsdk_cz_ok_order", "id", getPackageName()));
		cz_ok_cost = (TextView)findViewById(getResources().getIdentifier("lntsdk_cz_ok_cost", "id", getPackageName()));
		lntsdk_cz_ok_cardid = (TextView)findViewById(getResources().getIdentifier("lntsdk_cz_ok_cardid", "id", getPackageName()));
		lntsdk_cz_ok_date = (TextView)findViewById(getResources().getIdentifier("lntsdk_cz_ok_date", "id", getPackageName()));
		cz_ok_button = (Button)findViewById(getResources().getIdentifier("lntsdk_cz_ok_button", "id", getPackageName()));
		
		cz_ok_order.setText("订单号："+LNTReData.createAutoLoadOrder_order);
		// The card number field depends on the connection type: 201 reads nfc_ljid, 200 sh_ljid,
		// 202 wq_ljid, 203 oma_ljid and 204 linklove_ljid. Any other value leaves the label as it
		// is in the layout.
		if(LNTReData.connect_type == 201){
			lntsdk_cz_ok_cardid.setText("卡    号："+ LNTReData.nfc_ljid);
		}else if(LNTReData.connect_type == 200){
			lntsdk_cz_ok_cardid.setText("卡    号："+ LNTReData.sh_ljid);
		}else if(LNTReData.connect_type == 202){
			lntsdk_cz_ok_cardid.setText("卡    号："+ LNTReData.wq_ljid);
		}else if(LNTReData.connect_type == 203){
			lntsdk_cz_ok_cardid.setText("卡    号："+ LNTReData.oma_ljid);
		}else if(LNTReData.connect_type == 204){
			lntsdk_cz_ok_cardid.setText("卡    号："+ LNTReData.linklove_ljid);
		}
		// cz_cost is in hundredths. For example, 1050 becomes 10.5 before formatAmount formats it
		// for display.
		String amount = LNTReData.cz_cost+"";
		Double cost = Double.parseDouble(amount)/100.00;
		// A missing extra defaults to true, so the balance line is hidden unless the caller passes
		// false.
		boolean rechargeSuccess = getIntent().getBooleanExtra("rechargeSuccess",true);
		cz_ok_cost.setText("金    额："+LNTReData.formatAmount(cost)+" 元");
		if(rechargeSuccess){
			lntsdk_cz_ok_date.setVisibility(View.GONE);
		} else {
			lntsdk_cz_ok_date.setVisibility(View.VISIBLE);	
		}
		lntsdk_cz_ok_date.setText("余    额："+ LNTReData.sh_balance+" 元");
		cz_ok_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback gets "SUCCESS" even when rechargeSuccess was false.
				if (ConnectionActivity.rechargeCallback != null) {
					ConnectionActivity.rechargeCallback.onSuccess("SUCCESS");			
				}
				LNTReData.nfc = null;
				if (LNTReData.business != null) {
					LNTReData.business = null;
				}
				if (LNTReData.mSEService != null) {
					OMAUtil.closeConnect();					
				}
				// Resetting the static state lets the next recharge start fresh with a new reader,
				// no business object and no open OMA connection.
				LNTReData.isFirst = true;
				finish();
			}
		});
	}
}
