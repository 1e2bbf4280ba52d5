/*
 * Drives a wearable through one shared Business session held in LNTReData.business. connectWatch
 * creates that session; getDeviceId, sendTransmit, getWatchBalance and getWatchRecord then each
 * open it on a new background thread, send a fixed or caller-supplied series of byte commands, and
 * report to the caller's Handler with a Message whose what is a Const code. While the session is
 * null these four return at once and the handler never hears back. The read methods also keep the
 * first 16 characters of the second reply as wq_ljid, persist it and recompute order_pay_view
 * through setOrderView. releaseWatch clears the session, so connectWatch must run again before the
 * others do anything.
 */
package com.evvonix.rechargelibrary.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garbebex.sharkey.business.Business;

import java.util.Arrays;

/**
 * Every member is static and each worker starts its own thread without waiting on or locking
 * against the others, so overlapping calls use the same session at the same time.
 */
public class WatchUtil {

	/**
	 * Command buffer of getDeviceId, which fills only its first two slots, with the same two
	 * commands every time. The balance and record reads keep their own.
	 */
	public static byte[][] zl_str = new byte[30][];

	/**
	 * Creates the session off the caller's thread and answers with WATCH_CONNECT_SUCCESS or
	 * WATCH_CONNECT_FAIL; an exception thrown by getIns also ends in the fail code, so exactly one
	 * message is sent.
	 */
	public static void connectWatch(final Context context, final Handler handler) {
		new Thread(new Runnable() {
			// Obtained when the Runnable is built, which happens on the caller's thread before
			// start.
			Message msg = Message.obtain();

			@Override
			public void run() {
				try {
					LNTReData.business = Business.getIns(context);
					LNTReData.LntLog("WATCH", "正在连接wq手环");
					if(LNTReData.business != null) {
						LNTReData.LntLog("WATCH", "wq手环连接成功");
						msg.what = Const.WATCH_CONNECT_SUCCESS;
						handler.sendMessage(msg);
					} else {
						LNTReData.LntLog("WATCH", "wq手环连接失败");
						msg.what = Const.WATCH_CONNECT_FAIL;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					LNTReData.LntLog("WATCH", "wq手环连接失败");
					msg.what = Const.WATCH_CONNECT_FAIL;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public static void getDeviceId(final Context context, final Handler handler) {
		// Only slots 0 and 1 are rewritten, with the same bytes as the first two commands of the
		// balance and record reads; query sends exactly these two.
		zl_str[0] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xB0, (byte) 0x95, 0x08, 0x08, };

		// The inner null check and the getIns retry below only come into play if releaseWatch
		// clears the session between this check and the thread running.
		if(LNTReData.business != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(LNTReData.business != null) {
							query(handler);
						} else {
							LNTReData.business = Business.getIns(context);
							if(LNTReData.business != null) {
								query(handler);
							} else {
								Toast.makeText(context, "连接失败", Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						// the caller gets the same failure as when the channel will not open
						handler.sendEmptyMessage(Const.WATCH_CONNECT_FAIL);
					}
				}
			}).start();
		}
	}

	/**
	 * Sends the two commands in order and uses only the second reply. Cutting its formatted string
	 * to 16 characters throws on a shorter reply, which the caller's catch turns into
	 * WATCH_CONNECT_FAIL. On success the id is stored, saved under wq_lj_cardid, order_pay_view is
	 * recomputed, and WATCH_GET_DEVICEID carries the id as obj.
	 */
	private static void query(Handler handler) {
		byte[] result;
		Message msg = Message.obtain();
		if(LNTReData.business.open()) {
			for(int i = 0; i < 2; i++) {
				result = LNTReData.business.transmit(zl_str[i]);
				if(i == 1) {
					String str = LNTReData.formatBytes(result);
					str = str.substring(0, 16);
					LNTReData.wq_ljid = str;
					LNTReData.putString("wq_lj_cardid", LNTReData.wq_ljid);
					setOrderView(handler);
					msg.what = Const.WATCH_GET_DEVICEID;
					msg.obj = str;
					handler.sendMessage(msg);
				}
			}
		} else {
			// A failed open still closes the session before the fail message goes out.
			LNTReData.business.close();
			msg.what = Const.WATCH_CONNECT_FAIL;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Sends transmitByte[0] to transmitByte[byteSize - 1] in order and stores each formatted reply
	 * in LNTReData.tc_log at the same index, so byteSize must not exceed either array's length; an
	 * index past either ends in WATCH_TRANSMIT_FAIL through the catch. With byteSize 0 and a
	 * successful open, no message is sent at all.
	 */
	public static void sendTransmit(final Handler handler, final int byteSize, final byte[][] transmitByte) {
		if(LNTReData.business != null) {
			new Thread(new Runnable() {
				Message msg = Message.obtain();
				boolean isNext = false;

				@Override
				public void run() {
					byte[] result;
					Log.i("WATCH", "byteSize = " + byteSize);
					try {
						if(LNTReData.business.open()) {
							for(int i = 0; i < byteSize; i++) {
								LNTReData.LntLog("WATCH", "send " + i + " =" + LNTReData.formatBytes(transmitByte[i]));
								result = LNTReData.business.transmit(transmitByte[i]);
								// SW1 0x61: more response data pending, fetch it with GET RESPONSE
								if(result[result.length - 2] == 0x61) {
									LNTReData.LntLog("LNT", "数据未接收完");
									// The follow-up repeats the reply's last byte as its final
									// byte: a reply ending 61 10 leads to 00 C0 00 00 10, and that
									// reply replaces the first. Only one follow-up is made per
									// command.
									result = LNTReData.business.transmit(new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, result[result.length - 1] });
								}
								String str = LNTReData.formatBytes(result);
								Log.i("WATCH", "result = " + i + "  " + str);
								// Both branches store the formatted reply itself, so tc_log[i]
								// always equals str.
								if(!TextUtils.isEmpty(str)) {
									isNext = true;
									LNTReData.tc_log[i] = str;
								} else {
									isNext = true;
									LNTReData.tc_log[i] = "";
								}

								// Success is reported once, after the last command, and only if no
								// earlier step threw.
								if(i == byteSize - 1) {
									msg.what = Const.WATCH_TRANSMIT_SUCCESS;
									handler.sendMessage(msg);
								}
							}
						} else {
							msg.what = Const.WATCH_TRANSMIT_FAIL;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						msg.what = Const.WATCH_TRANSMIT_FAIL;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * With flag the reply is "cost&threshold", otherwise just cost, under 306; 307 on a 6a82
	 * status, a failed open or a failed reply.
	 */
	public static void getWatchBalance(final Handler handler, final boolean flag) {
		// This local table shadows the static zl_str, so the balance read never touches
		// getDeviceId's buffer. Slot 5 is filled only when flag is set, matching count below: five
		// commands without flag, six with.
		final byte[][] zl_str = new byte[6][];
		zl_str[0] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xB0, (byte) 0x95, 0x08, 0x08, };
		zl_str[2] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1 };
		zl_str[3] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xAD, (byte) 0xF3 };
		zl_str[4] = new byte[] { (byte) 0x80, 0x5C, 0x00, 0x02, 0x04 };
		if(flag == true) {
			zl_str[5] = new byte[] { 0x00, (byte) 0xb2, 0x18, 0x40, 0x00 };
		}
		if(LNTReData.business != null) {
			new Thread(new Runnable() {
				Message msg = Message.obtain();

				@Override
				public void run() {
					byte[] result;
					try {
						if(LNTReData.business.open()) {
							String str;
							int count = 5;
							if(flag == true) {
								count = 6;
							}
							String cost = "-";
							String threshold = "-";
							for(int i = 0; i < count; i++) {
								result = LNTReData.business.transmit(zl_str[i]);
								str = LNTReData.formatBytes(result);
								LNTReData.LntLog("WATCH", "result = " + str);
								// The check runs at every step, selects included, and break skips
								// every later command.
								if(str.equals("6a82")) {
									LNTReData.business.close();
									msg.what = Const.WATCH_QUERY_BALANCE_FAIL;
									handler.sendMessage(msg);
									break;
								} else {
									if(i == 1) {
										// A second reply shorter than 16 characters throws here
										// and the catch reports the fail code.
										str = str.substring(0, 16);
										LNTReData.wq_ljid = str;
										LNTReData.putString("wq_lj_cardid", LNTReData.wq_ljid);
										setOrderView(handler);
									} 
									if(flag == true) {
										if(i == 4) {
											// Drops the last four characters before passing the
											// rest to sh_log_cost; a formatted reply of 12
											// characters passes its first 8.
											cost = LNTReData.sh_log_cost(str.substring(0, str.length() - 4));
										}
										if(i == 5) {
											// The threshold is the whole formatted reply of step
											// 5, trailing characters included; with flag, the
											// session is closed and the reply sent only at this
											// step.
											threshold = str;
											LNTReData.business.close();
											msg.what = Const.WATCH_QUERY_BALANCE_SUCCESS;
											msg.obj = cost + "&" +  threshold;
											handler.sendMessage(msg);
										}
									} else {
										if(i == 4) {
											cost = LNTReData.sh_log_cost(str.substring(0, str.length() - 4));
											LNTReData.business.close();
											msg.what = Const.WATCH_QUERY_BALANCE_SUCCESS;
											msg.obj = cost;
											handler.sendMessage(msg);
										}
									}
								}
							}
						} else {
							LNTReData.business.close();
							msg.what = Const.WATCH_QUERY_BALANCE_FAIL;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// a failed or short reply ends the query as a failure, not in silence
						handler.sendEmptyMessage(Const.WATCH_QUERY_BALANCE_FAIL);
					}
				}
			}).start();
		}
	}

	/**
	 * Reads records 1 to 12 and reports 308 when all are stored, or 309 on 6a82, a failed open or
	 * a failed reply.
	 */
	public static void getWatchRecord(final Handler handler) {
		// Four fixed commands, then twelve that differ only in their third byte, counting 0x01 to
		// 0x0c.
		final byte[][] zl_str = new byte[16][];
		zl_str[0] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xB0, (byte) 0x95, 0x08, 0x08, };
		zl_str[2] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1 };
		zl_str[3] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xAD, (byte) 0xF3 };
		zl_str[4] = new byte[] { 0x00, (byte) 0xB2, 0x01, (byte) 0xC4, 0x00 };
		zl_str[5] = new byte[] { 0x00, (byte) 0xB2, 0x02, (byte) 0xC4, 0x00 };
		zl_str[6] = new byte[] { 0x00, (byte) 0xB2, 0x03, (byte) 0xC4, 0x00 };
		zl_str[7] = new byte[] { 0x00, (byte) 0xB2, 0x04, (byte) 0xC4, 0x00 };
		zl_str[8] = new byte[] { 0x00, (byte) 0xB2, 0x05, (byte) 0xC4, 0x00 };
		zl_str[9] = new byte[] { 0x00, (byte) 0xB2, 0x06, (byte) 0xC4, 0x00 };
		zl_str[10] = new byte[] { 0x00, (byte) 0xB2, 0x07, (byte) 0xC4, 0x00 };
		zl_str[11] = new byte[] { 0x00, (byte) 0xB2, 0x08, (byte) 0xC4, 0x00 };
		zl_str[12] = new byte[] { 0x00, (byte) 0xB2, 0x09, (byte) 0xC4, 0x00 };
		zl_str[13] = new byte[] { 0x00, (byte) 0xB2, 0x0a, (byte) 0xC4, 0x00 };
		zl_str[14] = new byte[] { 0x00, (byte) 0xB2, 0x0b, (byte) 0xC4, 0x00 };
		zl_str[15] = new byte[] { 0x00, (byte) 0xB2, 0x0c, (byte) 0xC4, 0x00 };
		if(LNTReData.business != null) {
			new Thread(new Runnable() {
				Message msg = Message.obtain();

				@Override
				public void run() {
					byte[] result;
					try {
						if(LNTReData.business.open()) {
							String str;
							// slot 0, which only an NFC query fills, must not show again
							Arrays.fill(LNTReData.sh_cost, "");
							for(int i = 0; i < 16; i++) {
								result = LNTReData.business.transmit(zl_str[i]);
								str = LNTReData.formatBytes(result);
								LNTReData.LntLog("WATCH", "result " + i + " " + str);
								if(str.equals("6a82")) {
									LNTReData.business.close();
									msg.what = Const.WATCH_QUERY_RECORD_FAIL;
									handler.sendMessage(msg);
									break;
								} else {
									if(i == 1) {
										str = str.substring(0, 16);
										LNTReData.wq_ljid = str;
										LNTReData.putString("wq_lj_cardid", LNTReData.wq_ljid);
										setOrderView(handler);
									} 
								}
								// Steps 4 to 15 fill slots 1 to 12 of sh_cost, sh_type, sh_date
								// and sh_log; step 4 fills slot 1 and step 15 slot 12, so each
								// array needs at least 13 entries. fxjl runs three times on the
								// same string, once per field.
								if(i > 3 && i < 16) {
									LNTReData.sh_cost[i-3] = LNTReData.fxjl(str)[0];
									LNTReData.sh_type[i-3] = LNTReData.fxjl(str)[1];
									LNTReData.sh_date[i-3] = LNTReData.fxjl(str)[2];
									LNTReData.sh_log[i-3] = str;
								}
								
								// Reached only when none of the sixteen steps hit 6a82 or threw,
								// so every record slot has been written.
								if(i == 15) {
									LNTReData.business.close();
									msg.what = Const.WATCH_QUERY_RECORD_SUCCESS;
									handler.sendMessage(msg);
								}
							}
						} else {
							LNTReData.business.close();
							msg.what = Const.WATCH_QUERY_RECORD_FAIL;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// a failed or short reply ends the query as a failure, not in silence
						handler.sendEmptyMessage(Const.WATCH_QUERY_RECORD_FAIL);
					}
				}
			}).start();
		}
	}

	/**
	 * Unbinds the watch app's service and drops the connection, so the next connectWatch binds
	 * again.
	 */
	public static void releaseWatch() {
		// A repeated call finds the session null and does nothing.
		if(LNTReData.business != null) {
			LNTReData.business.serviceStop();
			LNTReData.business = null;
		}
	}

	/**
	 * Looks up the launch intent of a fixed package and starts it with the given context; the
	 * Intent built first is replaced before any use.
	 */
	public static void startWatchApp(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent();
		String packages = "com.garbebex.sharkeyII";
		// Returns null when that package is not installed; then there is nothing to open.
		intent = packageManager.getLaunchIntentForPackage(packages);
		if (intent != null) {
			context.startActivity(intent);
		}
	}
	
	/**
	 * Expects wq_orderCount in LNTReData.mShared to hold a 16-character id followed by a decimal
	 * count. An id equal to wq_ljid, case ignored, followed by 3 sets order_pay_view true; the
	 * same id followed by 0, another id, a missing value or a value of 16 characters or fewer sets
	 * it false. A non-numeric tail makes parseInt throw, which the calling thread's catch turns
	 * into its own fail message.
	 */
	private static void setOrderView(Handler handler) {
		String orderInfo = LNTReData.mShared.getString("wq_orderCount", null);
		if (orderInfo == null || orderInfo.isEmpty() || orderInfo.length() <= 16) {
			LNTReData.order_pay_view = false;
		}
		else {
			
			String orderLj = orderInfo.substring(0, 16);
			String orderCount = orderInfo.substring(16, orderInfo.length());
			if (orderLj.equalsIgnoreCase(LNTReData.wq_ljid) && Integer.parseInt(orderCount) > 0) {
				LNTReData.order_pay_view = true;
			} else {
				LNTReData.order_pay_view = false;
			}
		}
	}
}
