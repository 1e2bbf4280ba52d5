/*
 * Sends one POST request per call to a recharge server and turns the reply into Handler messages.
 * post_connect checks connectivity, maps a request-type string to an endpoint, records that type
 * in a field and starts a RequestTask. The body posted is always LNTReData.post_input[0], so
 * callers must fill it before calling. The task reads the reply off the main thread; on completion
 * it strips HTML tags, picks a LntCzPacketAnalyze parser by the recorded type, fills entity
 * objects or LNTReData statics, and sends a message whose what code tells the handler which
 * outcome occurred.
 */
package com.evvonix.rechargelibrary.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evvonix.rechargelibrary.entity.CreateOrder;
import com.evvonix.rechargelibrary.entity.OrderQuery;
import com.evvonix.rechargelibrary.entity.Recharge;
import com.evvonix.rechargelibrary.entity.RechargeInit;
import com.evvonix.rechargelibrary.util.EncryptionUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LNTReHttpClient {
	// The system property lntsdk.server.url points the client at another server, e.g. a stand-in on 127.0.0.1.
	String url = System.getProperty("lntsdk.server.url", "http://203.0.113.10:7445/AppChargeServer");
	/**
	 * Each endpoint is built once, when the instance is created, from url; field initializers run
	 * in order, so url is already set here. Changing the system property afterwards does not
	 * affect an existing client.
	 */
	String APPLogin = url + "/APPLogin", 			//1、登录请求地址
			CreateAutoLoadOrder = url + "/CreateAutoLoadOrder", 	//1、生成订单
			OrderInforQuery = url + "/OrderInforQuery", //2、订单状态查询
			CPULoadInit = url + "/CPULoadInit", //3、充值初始化 
			CPULoad = url + "/CPULoad", //4、充值请求
			CPULoadSubmit = url + "/CPULoadSubmit",//5、充值结果提交
			AcctQueryLNT = url + "/AcctQueryLNT",//6、同步账户查询
			ComplaintQuery = url + "/ComplaintQuery",//1、客户投诉查询
			ComplaintSubmit = url + "/ComplaintSubmit",//2、客户投诉提交
			PayControlVersion = url + "/payControlVersion",//1、客户端版本状态检查
			AppRegister = url + "/registerApp"; //2、客户端数据注册或同步接口
	
	/**
	 * Context and handler are replaced on every post_connect call, and the task's results go to
	 * whichever handler was stored last.
	 */
	private Context mContext;
	private Handler mHandler;
	/**
	 * Checked after each chunk read in doInBackground; when it is false, reading stops and the
	 * task returns doPostError instead of the body.
	 */
	boolean html_On;
	/**
	 * Keeps its previous value when post_connect receives an unrecognised request type, so such a
	 * call posts to the last endpoint used, or to an empty URL on a fresh instance.
	 */
	private String post_url = "";
	/**
	 * Read again in onPostExecute, so the type from the latest post_connect call decides how a
	 * reply is parsed.
	 */
	private String post_request = "";

	/**
	 * url_choice must not be null, because equals is called on it. When there is no network, no
	 * request is made: the user sees a toast and the handler gets what 16.
	 */
	public void post_connect(Context context, Handler handler, String url_choice) {
		mContext = context;
		mHandler = handler;
		if (isConnect(mContext)) {
			html_On = true;
			// These three types all post to the login endpoint. They are told apart only when the
			// reply arrives, as what 3, 7 or 10.
			if (url_choice.equals("recharge_request") || url_choice.equals("recharge_init_business")
					|| url_choice.equals("order_recharge")) {	//登录请求地址
				post_url = APPLogin;
			} else if (url_choice.equals("orders_requesrt")) {  //创建订单的地址
				post_url = CreateAutoLoadOrder;
			} else if (url_choice.equals("order_query")) {  //订单状态查询
				post_url = OrderInforQuery;
			} else if (url_choice.equals("recharge_init")) {  //充值初始化
				post_url = CPULoadInit;
			} else if (url_choice.equals("recharge_business")) {    //充值请求
				post_url = CPULoad;
			} else if (url_choice.equals("recharge_submit")) {  //充值结果提交
				post_url = CPULoadSubmit;
			} else if (url_choice.equals("order_recharge_query")) {  //同步查询
				post_url = AcctQueryLNT;
			} else if (url_choice.equals("complaint_query")) {  //投诉查询
				post_url = ComplaintQuery;
			} else if (url_choice.equals("complaint_submit")) {   //客户投诉提交
				post_url = ComplaintSubmit;
			} else if (url_choice.equals("paycontrol_query")) {   //客户端版本状态检查
				post_url = PayControlVersion;
			} else if (url_choice.equals("app_register")) {		//客户端数据注册或同步接口
				post_url = AppRegister;
			}
			// Async POST request
			RequestTask requestTask = new RequestTask(mContext);
			// Set before execute, so the field is in place by the time onPostExecute reads it on
			// the main thread.
			post_request = url_choice;
			LNTReData.LntLog("LNT", "连接地址：" + post_url);
			requestTask.execute(post_url);
		} else {
			Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_LONG).show();
			Message msg = new Message();
			msg.what = 16;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs the POST on a background thread and converts the raw reply into a Handler message on
	 * the main thread. The context field is stored but not read by the shown code.
	 */
	class RequestTask extends AsyncTask<String, Integer, String> {
		private Context context;

		public RequestTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... uri) { //doInBackground这个方法中定义的是用来执行后台耗时操作
			// Returns the response body as a string. It returns doPostError on a non-200 status, a
			// null content stream, a stopped read or any exception, and onPostExecute treats that
			// value as a timeout.
			HttpPost httpRequest = new HttpPost(uri[0]);
			DefaultHttpClient client = new DefaultHttpClient();
			// Both the connect timeout and the socket read timeout are 30 seconds, given in
			// milliseconds.
			httpRequest.getParams().setParameter("http.connection.timeout", 30 * 1000);
			httpRequest.getParams().setParameter("http.socket.timeout", 30 * 1000);
			String strResult = "doPostError";
			// 获得HttpResponse对象
			HttpResponse httpResponse;
			try {
				// The body is UTF-8 text taken from the shared LNTReData.post_input array, not
				// from the task's argument.
				StringEntity p_entity = new StringEntity(LNTReData.post_input[0], "utf-8"); 
				// postJson
				httpRequest.setEntity(p_entity);
				httpResponse = client.execute(httpRequest);
				// 请求成功时读取返回内容，并更新进度
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = httpResponse.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent(); //内容是二进制进制流
					if (is != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[128];
						int ch = -1;
						int count = 0;	//整形默认为0
						// Reads in 128-byte chunks. When the server reports a length, progress is
						// a percentage: 64 of 256 bytes gives (64/256)*100 = 25. An unknown length
						// is reported as -1 and fails the length > 0 check, so no progress is
						// published.
						while ((ch = is.read(buf)) != -1) { //读到流末尾时返回 -1
							baos.write(buf, 0, ch);
							count += ch;
							if (length > 0) {
								publishProgress((int) ((float) count / length * 100));
							}
							// 切断连接
							if (html_On == false) {
								System.out.println("连接被中断了");
								break;
							}
						}
						// 返回HttpResponse并打印
						if (html_On == true) {
							// Uses the platform default charset to decode the bytes, unlike the
							// request body, which is encoded as UTF-8.
							strResult = new String(baos.toByteArray()); //赋值
						}
						// Leaving from inside the try still runs the finally block, so the
						// connection manager is shut down on this path too.
						return strResult;
					}
				} else {
					strResult = "doPostError";
				}
			} catch (ClientProtocolException e) {
				LNTReData.LntLog("LNT", "strResult: 连接超时");
			} catch (ConnectTimeoutException cte) {
				LNTReData.LntLog("LNT", "strResult: 连接超时");
			} catch (SocketTimeoutException cte) {
				LNTReData.LntLog("LNT", "strResult: 连接超时");
			} catch (IOException e) {
				LNTReData.LntLog("LNT", "strResult: IO异常");
			} catch (Exception e) {
				LNTReData.LntLog("LNT", "strResult: " + e);
			} finally {
				// Shuts down this request's own client. A new DefaultHttpClient is created on
				// every call, so no connections are reused.
				client.getConnectionManager().shutdown();
			}
			return strResult;
		}

		@Override
		protected void onPreExecute() { //onPreExecute()这里是最终用户调用Excute时的接口，当任务执行之前开始调用此方法
			//可以在这里显示进度对话框。
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) { //onPostExecute(Result)这个方法当后台操作结束时，此方法将会被调用，
            //计算的结果必须把此方法当参数传，
			if (!TextUtils.isEmpty(result)) {
				// Runs on the main thread. Tags are removed first, so the parsers receive only the
				// text content of any HTML wrapper.
				String request_return = delHTMLTag(result);
				String json = null;
				// recharge_business has no branch of its own and falls to the login parser at the
				// end, as do the three login types; recharge_init also uses the login parser.
				if (post_request.equals("orders_requesrt")) {	//创建订单的返回数据	
					json = LntCzPacketAnalyze.CreateAutoLoadOrder_out(request_return);
				} else if (post_request.equals("order_query")) {   //订单状态查询
					json = LntCzPacketAnalyze.OrderInforQuery_out(request_return);
				} else if (post_request.equals("recharge_init")) {    //充值初始化
					json = LntCzPacketAnalyze.APPLogin_out(request_return);
				} else if (post_request.equals("order_recharge_query")) {
					json = LntCzPacketAnalyze.AcctQueryLNT_out(request_return);
				} else if (post_request.equals("recharge_submit")) {
					json = LntCzPacketAnalyze.CPULoadSubmit_out(request_return);
				} else if (post_request.equals("complaint_submit")) {
					json = LntCzPacketAnalyze.Complaint_Submit_out(request_return);
				} else if (post_request.equals("complaint_query")) {
					json = LntCzPacketAnalyze.Complaint_Query_Out(request_return);
				} else if (post_request.equals("paycontrol_query")) {
					json = LntCzPacketAnalyze.PayControl_Query_out(request_return);
				} else if (post_request.equals("app_register")) { //客户端数据注册或同步接口
					json = LntCzPacketAnalyze.AppRegister_out(request_return);
				} else { //登录
					json = LntCzPacketAnalyze.APPLogin_out(request_return);
				}
				// Decoded for every reply but used only in the error branch below, to read the
				// server's errmsg.
				String message = EncryptionUtil.decodeStr(request_return);
				if (json != null && !json.isEmpty()) {
					LNTReData.LntLog("LNT", "服务器返回：" + json);
					if (post_request.equals("recharge_request") || post_request.equals("recharge_init_business")
							|| post_request.equals("order_recharge")) { //返回登录成功的数据
						// pki and serial are kept in LNTReData statics for later steps. The
						// toreader field is split into a String[] that becomes the message
						// payload.
						LNTReData.app_login_pki = LntCzPacketAnalyze.json_info(json, "pki");
						LNTReData.app_login_serial = LntCzPacketAnalyze.json_info(json, "serial");
						String toreader = LntCzPacketAnalyze.json_info(json, "toreader");
						String[] app_login_toreader_json = LntCzPacketAnalyze.jx_toreader(toreader); //串口数据第一层解析
						Message msg = new Message();
						if (post_request.equals("recharge_request")) {
							msg.what = 3;
						} else if (post_request.equals("recharge_init_business")) {
							msg.what = 7;
						} else if (post_request.equals("order_recharge")) {
							msg.what = 10;
						}
						msg.obj = app_login_toreader_json;
						// 向Handler发送消息,更新UI
						mHandler.sendMessage(msg);
					} else if (post_request.equals("orders_requesrt")) { //返回创建订单数据
						CreateOrder order = new CreateOrder();
						order.setCreateOrder_errmsg(LntCzPacketAnalyze.json_info(json, "errmsg"));
						order.setCreateOrder_mac(LntCzPacketAnalyze.json_info(json, "mac"));
						order.setCreateOrder_order(LntCzPacketAnalyze.json_info(json, "order"));
						order.setCreateOrder_pki(LntCzPacketAnalyze.json_info(json, "pki"));
						order.setCreateOrder_status(LntCzPacketAnalyze.json_info(json, "status"));
						order.setCreateOrder_timestamp(LntCzPacketAnalyze.json_info(json, "timestamp"));
						
						
						
						// The order number is stored both in the CreateOrder sent as what 2 and in
						// LNTReData, so later requests can read it without the entity.
						LNTReData.createAutoLoadOrder_order = LntCzPacketAnalyze.json_info(json, "order");
						Message msg = new Message();
						msg.what = 2;
						msg.obj = order;
						// 向Handler发送消息,更新UI
						mHandler.sendMessage(msg);
					} else if (post_request.equals("order_query")) {  //订单状态查询后，然后执行以下操作
						OrderQuery orderQuery = new OrderQuery();
						orderQuery.setOrderQuery_chargeamt(LntCzPacketAnalyze.json_info(json, "chargeamt")); //充值金额
						orderQuery.setOrderQuery_errmsg(LntCzPacketAnalyze.json_info(json, "errmsg")); //错误信息 
						orderQuery.setOrderQuery_logiccardnum(LntCzPacketAnalyze.json_info(json, "logiccardnum"));
						orderQuery.setOrderQuery_order(LntCzPacketAnalyze.json_info(json, "order")); //订单号
						orderQuery.setOrderQuery_physicscardnum(LntCzPacketAnalyze.json_info(json, "physicscardnum"));
						orderQuery.setOrderQuery_status(LntCzPacketAnalyze.json_info(json, "status")); //订单状态
						orderQuery.setOrderQuery_step(LntCzPacketAnalyze.json_info(json, "step"));
						// Only step 02 bumps the per-card counter and sends what 5 with the query;
						// any other step sends a bare what 6.
						if (orderQuery.getOrderQuery_step().equals("02")) {  //如果订单状态为 02
							String orderCount = "";
							String cardId = "";
							try {
								// Each connect_type from 200 to 204 has its own SharedPreferences
								// key and card-id field. For other values cardId stays empty, and
								// the counter block below is skipped.
								if (LNTReData.connect_type == 201) {
									orderCount = LNTReData.mShared.getString("nfc_orderCount", null);
									cardId = LNTReData.nfc_ljid;
								} else if (LNTReData.connect_type == 200) {
									orderCount = LNTReData.mShared.getString("sh_orderCount", null);
									cardId = LNTReData.sh_ljid;
								} else if (LNTReData.connect_type == 202) {
									orderCount = LNTReData.mShared.getString("wq_orderCount", null);
									cardId = LNTReData.wq_ljid;
								} else if (LNTReData.connect_type == 203) {
									orderCount = LNTReData.mShared.getString("oma_orderCount", null);
									cardId = LNTReData.oma_ljid;
								} else if (LNTReData.connect_type == 204) {
									orderCount = LNTReData.mShared.getString("lk_orderCount", null);
									cardId = LNTReData.linklove_ljid;
								}

								if (!TextUtils.isEmpty(cardId)) {
									LNTReData.LntLog("LNT", "orderCount ====0===== " + orderCount);
									LNTReData.LntLog("LNT", "cardId = " + cardId);
									// 缓存值为卡号加计数，计数从第16位之后开始
									if (TextUtils.isEmpty(orderCount) || orderCount.length() <= 16) {
										orderCount = cardId + 1;
										LNTReData.LntLog("LNT", "orderCount =====2===== " + orderCount);
									} else {
										String mOrderCount = orderCount.substring(16, orderCount.length());
										int i = Integer.parseInt(mOrderCount) + 1;
										orderCount = cardId + i;
										LNTReData.LntLog("LNT", "orderCount =====1==== " + orderCount);
									}
									LNTReData.order_pay_view = true;
									if (LNTReData.connect_type == 201) {
										LNTReData.putString("nfc_orderCount", orderCount);
									} else if (LNTReData.connect_type == 200) {
										LNTReData.putString("sh_orderCount", orderCount);
									} else if (LNTReData.connect_type == 202) {
										LNTReData.putString("wq_orderCount", orderCount);
									} else if (LNTReData.connect_type == 203) {
										LNTReData.putString("oma_orderCount", orderCount);
									} else if (LNTReData.connect_type == 204) {
										LNTReData.putString("lk_orderCount", orderCount);
									} else if (LNTReData.connect_type > 204) {
										LNTReData.putString(LNTReData.connect_type + "" + "_orderCount", orderCount);
									}
									LNTReData.LntLog("LNT", "---------缓存+1-----------");
								}
							} catch (Exception e) {
							}
							Message msg = new Message();
							msg.what = 5;
							msg.obj = orderQuery;
							// 向Handler发送消息,更新UI
							mHandler.sendMessage(msg);
						} else {  //状态!=02
							Message msg = new Message();
							msg.what = 6;
							mHandler.sendMessage(msg);
						}
					} else if (post_request.equals("recharge_init")) {
						RechargeInit rechargeInit = new RechargeInit();
						rechargeInit.setCpu_loadInit_toreader(LntCzPacketAnalyze.json_info(json, "toreader"));
						rechargeInit.setCpu_loadInit_errmsg(LntCzPacketAnalyze.json_info(json, "errmsg"));
						rechargeInit.setCpu_loadInit_mac(LntCzPacketAnalyze.json_info(json, "mac"));
						rechargeInit.setCpu_loadInit_order(LntCzPacketAnalyze.json_info(json, "order"));
						rechargeInit.setCpu_loadInit_pki(LntCzPacketAnalyze.json_info(json, "pki"));
						rechargeInit.setCpu_loadInit_serial(LntCzPacketAnalyze.json_info(json, "serial"));
						rechargeInit.setCpu_loadInit_status(LntCzPacketAnalyze.json_info(json, "status"));
						rechargeInit.setCpu_loadInit_timestamp(LntCzPacketAnalyze.json_info(json, "timestamp"));
						Message msg = new Message();
						msg.what = 8;
						msg.obj = rechargeInit;
						// 向Handler发送消息,更新UI
						mHandler.sendMessage(msg);
					} else if (post_request.equals("recharge_business")) {
						Recharge recharge = new Recharge();
						recharge.setCpu_load_errmsg(LntCzPacketAnalyze.json_info(json, "errmsg"));
						recharge.setCpu_load_mac(LntCzPacketAnalyze.json_info(json, "mac"));
						recharge.setCpu_load_pki(LntCzPacketAnalyze.json_info(json, "pki"));
						recharge.setCpu_load_serial(LntCzPacketAnalyze.json_info(json, "serial"));
						recharge.setCpu_load_status(LntCzPacketAnalyze.json_info(json, "status"));
						recharge.setCpu_load_timestamp(LntCzPacketAnalyze.json_info(json, "timestamp"));
						recharge.setCpu_load_toreader(LntCzPacketAnalyze.json_info(json, "toreader"));
						Message msg = new Message();
						msg.what = 9;
						msg.obj = recharge;
						// 向Handler发送消息,更新UI
						mHandler.sendMessage(msg);
					} else if (post_request.equals("recharge_submit")) {
						// loadresult holds its own nested JSON, and the card balance is read from
						// it. What 4 is sent whatever status the reply carries.
						String sResult = LntCzPacketAnalyze.json_info(json, "loadresult");
						LNTReData.LntLog("LNT", "json = " + json);
						LNTReData.LntLog("LNT", "sResult = " + sResult);

						LNTReData.sh_balance = LntCzPacketAnalyze.json_info(sResult, "balance");
						LNTReData.LntLog("LNT", "recharge submit: 充值成功");
						Message msg = new Message();
						msg.what = 4;
						// 向Handler发送消息,更新UI
						mHandler.sendMessage(msg);

					} else if (post_request.equals("order_recharge_query")) {
						Message msg = new Message();
						msg.what = 11;
						// 向Handler发送消息,更新UI
						mHandler.sendMessage(msg);
					} else if (post_request.equals("complaint_query")) {
						Message msg = new Message();
						msg.what = 14;
						// 向Handler发送消息,更新UI
						mHandler.sendMessage(msg);
					} else if (post_request.equals("complaint_submit")) {

						String resultCode = LntCzPacketAnalyze.json_info(json, "result");
						// Only the result code 01 counts as a successful complaint submission;
						// anything else goes to the shared error code 13 with a failure text.
						if (resultCode.equals("01")) {
							//提交投诉成功
							Message msg = new Message();
							msg.what = 15;
							// 向Handler发送消息,更新UI
							mHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.obj = "提交失败";
							msg.what = 13;
							mHandler.sendMessage(msg);
						}

					} else if (post_request.equals("paycontrol_query")) { //客户端版本状态检查
						String status = LntCzPacketAnalyze.json_info(json, "status");
						String errmsg = LntCzPacketAnalyze.json_info(json, "errmsg");
						Log.i("NFC", "============" + status + "================");
						// Status 0 with a versioncode stores it and sends what 17. Status 0
						// without one sends what 18 with the server's errmsg. Any other status
						// falls back to version "2.0" and still sends what 17.
						if (!TextUtils.isEmpty(status) && status.equals("0")) { //成功
							String versionCode = LntCzPacketAnalyze.json_info(json, "versioncode");
							if (!TextUtils.isEmpty(versionCode)) {
								LNTReData.paycontrol_version = versionCode;
								Message msg = new Message();
								msg.what = 17;
								// 向Handler发送消息,更新UI
								mHandler.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.obj = errmsg;
								msg.what = 18;
								mHandler.sendMessage(msg);
							}
						} else {
							Log.i("NFC", "============" + LNTReData.paycontrol_version + "================");
							LNTReData.paycontrol_version = "2.0";
							Log.i("NFC", "============" + LNTReData.paycontrol_version + "================");
							Message msg = new Message();
							msg.what = 17;
							// 向Handler发送消息,更新UI
							mHandler.sendMessage(msg);
						}
					} else if (post_request.equals("app_register")) { //客户端数据注册或同步
						// The raw resultcode string is handed to the handler unchecked, so the
						// caller decides what counts as success.
						String resultcode = LntCzPacketAnalyze.json_info(json, "resultcode");
						Message msg = new Message();
						msg.what = 19;
						msg.obj = resultcode;
						// 向Handler发送消息,更新UI
						mHandler.sendMessage(msg);
					}
				} else {
					// Reached when the parser produced nothing. A doPostError from the task is
					// shown as a timeout. Otherwise errmsg comes from the decoded reply, and it is
					// shown only when it is one of three known texts; every other message, or an
					// empty one, becomes a generic busy text.
					String errmsg = "";
					if (result.equals("连接超时")) {
						errmsg = result;
					} else if (result.equals("doPostError")) {
						errmsg = "连接超时";  //连接超时
					} else {
						LNTReData.LntLog("LNT", "result = " + result);
						LNTReData.LntLog("LNT", "post_request：" + post_request);
						LNTReData.LntLog("LNT", "服务器返回错误信息：" + message);
						errmsg = LntCzPacketAnalyze.json_info(message, "errmsg");
						LNTReData.LntLog("LNT", "errmsg = " + errmsg);

						if (!(!TextUtils.isEmpty(errmsg) && errmsg.equals("不支持的手机型号"))
								&& !(!TextUtils.isEmpty(errmsg) && errmsg.equals("预期返回值有误"))
								&& !(!TextUtils.isEmpty(errmsg) && errmsg.equals("connecttype:5,必须为1、2或3"))) {
							errmsg = "系统繁忙";
						}
					}
					Message msg = new Message();
					//错误代码展示
					if (post_request.equals("paycontrol_query")) { //客户端版本状态检查
						msg.what = 18;
					} else {
						msg.what = 13;
					}
					msg.obj = errmsg;
					// 向Handler发送消息,更新UI
					mHandler.sendMessage(msg);
				}
			} else {
				// Reached only when the task returned an empty string, for example a 200 reply
				// with an empty body. It is reported as a timeout, using the same what codes as
				// above.
				LNTReData.LntLog("LNT", "onPostExecute result：" + result);
				Message msg = new Message();
				if (post_request.equals("paycontrol_query")) { //客户端版本状态检查
					msg.what = 18;
				} else {
					msg.what = 13;
				}
				msg.obj = "连接超时";
				// 向Handler发送消息,更新UI
				mHandler.sendMessage(msg);
			}
			super.onPostExecute(result);
		}
	}

	//检测网络连接
	public static boolean isConnect(Context context) {
		try {
			// Returns true only when an active network exists, reports isConnected, and is in the
			// CONNECTED state. A missing ConnectivityManager or any exception gives false.
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null) {
				return false;
			}

			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return false;
	}

	/**
	 * 定义脚本的正则表达式
	 */
	private static final String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>";
	/**
	 * 定义style的正则表达式
	 */
	private static final String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>";
	/**
	 * 定义HTML标签的正则表达式
	 */
	private static final String regEx_html = "<[^>]+>";

	/**
	 * 删除Html标签
	 */
	public static String delHTMLTag(String htmlStr) {
		// Script and style blocks, including their content, are removed before the generic tag
		// pass; otherwise their code would stay behind as text. The non-greedy body match removes
		// each block separately, so text between two blocks survives. Example:
		// "<p>ok<script>x</script></p>" becomes "ok". A null argument throws when the matcher is
		// created.
		Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
		Matcher m_script = p_script.matcher(htmlStr);
		htmlStr = m_script.replaceAll(""); // 过滤script标签

		Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);
		htmlStr = m_style.replaceAll(""); // 过滤style标签

		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);
		htmlStr = m_html.replaceAll(""); // 过滤html标签

		// Whitespace left around the former tags is trimmed, so a reply made only of tags becomes
		// an empty string.
		return htmlStr.trim(); // 返回文本字符串
	}
}
