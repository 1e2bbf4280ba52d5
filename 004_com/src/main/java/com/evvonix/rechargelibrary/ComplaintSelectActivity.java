/*
 * Shows one user's complaint records for a chosen month, five per page, with previous, next and
 * month-picker controls. onCreate builds the views and listeners, and onStart fills device details
 * into the static LNTReData fields before the first query. Every query goes through
 * sendComplaintQuery, which puts the request packet in LNTReData and posts it with handler.
 * handleMessage then reads the results back from LNTReData and updates the list, the page label
 * and nextPage. The page, month and nextPage fields are shared by the click listeners and the
 * handler.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvonix.rechargelibrary.adapter.ComplaintQueryInfoAdapter;
import com.evvonix.rechargelibrary.http.LNTReHttpClient;
import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.DialogWait;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;
import com.evvonix.rechargelibrary.util.TimeDataUtil;
import com.evvonix.rechargelibrary.view.DialogSelectMonth;
import com.evvonix.rechargelibrary.view.SelectMonthDialogListener;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ComplaintSelectActivity extends Activity {
	
	private LNTReHttpClient mLntReHttpClient;
	private DialogWait mDailogWait;
	private ListView listView;
	private ImageView btn_prepage;
	private ImageView btn_nextpage;
	private ImageView img_break;
	private TextView text_page;
	
	/**
	 * The queried month as strings, set by init or the month dialog. The month is not zero-padded,
	 * so March is "3", and TimeDataUtil turns the pair into the request's start and end times.
	 */
	private String startYear;
	private String startMonth;
	
	
	/**
	 * Zero-based page index sent to the server; the label shows page+1.
	 */
	private int page = 0;
	private int pageSize = 5;
	
	
	private List<Map<String,Object>> list_inv;
	private ComplaintQueryInfoAdapter queryInfoAdapter;
	
	
	private LinearLayout selsect_month;
	
	private TextView select_time_text;
	private DialogSelectMonth mDialogSelectMonth;
	private String username;
	
	
	/**
	 * Cleared when a result comes back empty, which blocks the next-page button until a non-empty
	 * result sets it again.
	 */
	private boolean nextPage = true;
	
	private boolean show = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(CPResourceUtil.getLayoutId(this, "lntsdk_activity_complaint_select"));
		init();
		setListener();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart runs on every return to the foreground, so device fields are refreshed and the
		// current page is fetched again each time.
		TelephonyManager tm =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		LNTReData.terminalno = tm.getDeviceId();
		LNTReData.terminalmodel = android.os.Build.MODEL;
		LNTReData.manufacturer  = android.os.Build.MANUFACTURER;
		LNTReData.terminalver = android.os.Build.VERSION.RELEASE;
		LNTReData.connecttype = "2";
		sendComplaintQuery();
	}
	
	

	private void init(){
		listView =(ListView) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_select_list_view"));
		btn_prepage = (ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_prepage_button"));
		btn_nextpage = (ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_nextpage_button"));
		img_break =(ImageView) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_select_break_image"));
		text_page =(TextView) findViewById(CPResourceUtil.getId(this, "lntsdk_page_text"));
		
		selsect_month = (LinearLayout) findViewById(CPResourceUtil.getId(this, "lntsdk_complaint_select_time"));
		select_time_text=(TextView) findViewById(CPResourceUtil.getId(this, "tv_spinner_text"));
		
		text_page.setText(page+1+"");
		
		
		
		
		// Calendar.MONTH is zero-based, hence the +1 for display and for the query.
		Calendar c =Calendar.getInstance();
		String year = c.get(Calendar.YEAR)+"";
		int int_month = c.get(Calendar.MONTH)+1;
		String month =  int_month+"";
		
		select_time_text.setText(year+"-"+month);
		
		startYear = year;
		startMonth = month;
		
		
		mLntReHttpClient = new LNTReHttpClient();
		
		mDailogWait =new DialogWait(this);
		
		mDialogSelectMonth = new DialogSelectMonth(this);
		
		Intent intent =getIntent();
		// Sent as the userid inside the query's JSON filter.
		username =intent.getStringExtra("username");
		
		
	}


	private void setListener(){
		
		btn_prepage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(page > 0){
					page--;
					sendComplaintQuery();
				}
			}
		});
		
		
		btn_nextpage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// page is advanced before the reply is known; the handler steps it back if that
				// page comes back empty.
				if(nextPage != false ){
					page++;	
					sendComplaintQuery();
				}
			}
		});
		
		selsect_month.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				mDialogSelectMonth.setDialogListener(new SelectMonthDialogListener() {
					
					@Override
					public void selectMonth(String year, String month) {
						
						// A new month restarts at the first page, since old page numbers no longer
						// apply.
						page =0;
						select_time_text.setText(year+"-"+month);
						
						startYear = year;
						startMonth = month;
						
						
						sendComplaintQuery();
						
						
						
					}
				});
				mDialogSelectMonth.show();
				
			}
		});
		
		
		img_break.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
	}


	private void sendComplaintQuery(){
		
		if(mDailogWait !=null){
			mDailogWait.show();
		}
		String starttime = TimeDataUtil.setStartTime(startYear, startMonth);
		String endtime = TimeDataUtil.setEndTime(startYear, startMonth);
		String pageStr = page+"";
		String pageSizeStr = pageSize+"";
		// The packet goes into the static slot LNTReData.post_input[0], and the client is handed
		// only the activity, the handler and the "complaint_query" key; replies are handled in
		// handleMessage below.
		LNTReData.post_input[0] = LntCzPacketAnalyze.Complaint_Query( new String[]{
				LNTReData.platform,"{\"userid\":\""+username+"\"}",
				pageStr,pageSizeStr,starttime,endtime,"username,time"});
		mLntReHttpClient.post_connect(this, handler, "complaint_query");
	}
	
	
	

    /**
     * Built during activity construction on the main thread, so handleMessage runs on the UI
     * thread and may touch views. Every handled case ends by dismissing the wait dialog.
     */
    private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13:
				// For this code, msg.obj carries the error text that is shown as a toast.
				String errmsg = (String) msg.obj;
				showToast(errmsg);
				if(mDailogWait.isShowing()){
					mDailogWait.dismiss();
				}

				break;
			case 14:
				// Results are read from LNTReData, not from the message.
				list_inv = LNTReData.getComplaintListItems();
				if(list_inv!= null && list_inv.size() > 0){
					queryInfoAdapter = new ComplaintQueryInfoAdapter(ComplaintSelectActivity.this, list_inv);
					listView.setAdapter(queryInfoAdapter);
					
					text_page.setText(page+1+"");
					nextPage = true;
				}else {
					nextPage = false;
					// flag is set when the empty result followed the first page
					boolean flag =false;
					// Trace: an empty page 1 sets flag, drops to page 0 and shows the last-page
					// toast, leaving the earlier list in place. An empty page 3 drops to page 2,
					// and since page is still above 0 it also shows the last-page toast. The label
					// keeps showing 3, which is the number of the page still displayed.
					if(page ==1 ){
						flag = true;
					}else {
						flag = false;
					}
					if(page > 0) page--;
					// Only an empty first page clears the list; page never drops below 0.
					if(page <= 0){
						if(list_inv != null ){
							if(!flag){
								queryInfoAdapter = new ComplaintQueryInfoAdapter(ComplaintSelectActivity.this, list_inv);
								listView.setAdapter(queryInfoAdapter);
								showToast("暂无记录");
							}else {
								showToast("已经是最后一页");
							}
						}
					}else {
						showToast("已经是最后一页");
					}
				}
				if(mDailogWait.isShowing()){
					mDailogWait.dismiss();
				}

				break;
				
			// This case only closes the wait dialog and changes no list or page state.
			case 16:
				if(mDailogWait.isShowing()){
					mDailogWait.dismiss();
				}
				break;
				
			default:
				break;
			}
		}
    	
    };
    
    
    private void showToast(String text){
    	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
	
	
}
