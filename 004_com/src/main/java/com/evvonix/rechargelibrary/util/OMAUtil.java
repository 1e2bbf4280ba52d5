/*
 * Talks to an embedded secure element through the SEService, Session and Channel objects kept as
 * shared static fields on LNTReData. It reports results to callers through Handler messages or a
 * callback. connect binds the service once, and openCommunication then opens a session and a basic
 * channel on a reader whose name starts with "eSE". getBalance, getRecord and isOMA each send a
 * fixed list of command byte arrays over that channel, parse selected replies into LNTReData
 * fields, close the channel and report a result code. A query only gets a channel after the
 * service is bound by connect or isOMA, because openCommunication does nothing without it.
 */
package com.evvonix.rechargelibrary.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

/**
 * Holds no state of its own; every connection object lives in LNTReData, so all callers share one
 * service, session and channel.
 */
public class OMAUtil {
	/**
	 * 开始连接
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void connect(Context context, final Handler handler)
			throws Exception {
		// The service is built only when none is held, and binding finishes later in
		// serviceConnected, so OMA_CONNECT is posted from there. When a service already exists,
		// the same message is posted at once, so the handler sees one signal either way.
		if (LNTReData.mSEService == null) {

			new SEService(context,
					new SEService.CallBack() {
						@Override
						public void serviceConnected(SEService service) {
							// The service is stored before the message is posted, so a handler
							// reacting to OMA_CONNECT finds mSEService already set.
							LNTReData.mSEService = service;
							LNTReData.LntLog("OMAUtil", "连接成功");
							Message msg = new Message();
							msg.what = Const.OMA_CONNECT;
							handler.sendMessage(msg);
						}
					});
		} else {
			Message msg = new Message();
			msg.what = Const.OMA_CONNECT;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 关闭连接
	 */
	public static void closeConnect() {
		// The field is cleared after shutdown so that a later connect builds a new service instead
		// of reusing the shut one.
		if (LNTReData.mSEService != null) {
			LNTReData.mSEService.shutdown();
			LNTReData.mSEService = null;
			LNTReData.LntLog("OMAUtil", "断开连接");
		} else {
			LNTReData.LntLog("OMAUtil", "断开连接");
		}
	}

	/**
	 * 开启通道
	 * 
	 * @throws Exception
	 */
	public static void openCommunication() throws Exception {
		// Nothing is opened while a session or channel is still held, so an existing channel is
		// reused. Without a service the method only logs.
		if (LNTReData.mSEService != null && LNTReData.mSession == null
				&& LNTReData.mChannel == null) {
			Reader[] readers = LNTReData.mSEService.getReaders();
			for (Reader reader : readers) {
				// Only readers named with the "eSE" prefix are used. If none matches, mChannel
				// stays null, and every caller treats that as failure.
				if (reader.getName().startsWith("eSE")) {
					LNTReData.mSession = reader.openSession();
					byte[] aid = new byte[] { (byte) 0x59, (byte) 0x43,
							(byte) 0x54, (byte) 0x2E, (byte) 0x55, (byte) 0x53,
							(byte) 0x45, (byte) 0x52 };
					LNTReData.mChannel = LNTReData.mSession
							.openBasicChannel(aid);
					LNTReData.LntLog("OMAUtil", "通道已打开");
				}
			}
		} else
			LNTReData.LntLog("OMAUtil", "通道已打开");
	}

	/**
	 * 关闭通道
	 */
	public static void closeCommunication() {
		// Both fields are reset to null, which lets openCommunication open a fresh session and
		// channel next time. With no service held, nothing is closed.
		if (LNTReData.mSEService != null) {
			if (LNTReData.mSession != null) {
				LNTReData.mSession.close();
				LNTReData.mSession = null;
			}
			if (LNTReData.mChannel != null) {
				LNTReData.mChannel.close();
				LNTReData.mChannel = null;
			}
			LNTReData.LntLog("OMAUtil", "关闭通道");
		}
	}

	/**
	 * 
	 * @param handler
	 * @param data
	 *            请求数据
	 */
	public static void sendTransmit(Handler handler, byte[][] data) {
		Log.i("OMAUtil", "data length = " + (data == null ? 0 : data.length));
		// With null data or no open channel, nothing is sent and 305 is posted. tc_log is replaced
		// by a new array sized to data, holding one reply string per command.
		if (data != null && LNTReData.mChannel != null) {
			byte[] result;
			LNTReData.tc_log = new String[data.length];
			for (int i = 0; i < data.length; i++) {
				try {
					LNTReData.LntLog("OMAUtil",
							"send  " + i + "  = "
							+ LNTReData.formatBytes(data[i]));
					result = LNTReData.mChannel.transmit(data[i]);
					String result_str = LNTReData.formatBytes(result);

					// An empty formatted reply leaves tc_log[i] null, while an IOException stores
					// "0000" and the loop goes on to the next command.
					if (!TextUtils.isEmpty(result_str)) {
						LNTReData.LntLog("OMAUtil",
								"result  " + i + "  = " + result_str);
						LNTReData.tc_log[i] = result_str;
					}

				} catch (IOException e) {
					LNTReData.tc_log[i] = "0000";
				}

				// 304 is posted once, after the last command, even if earlier commands failed. An
				// empty data array never enters the loop and posts nothing.
				if (i == data.length - 1) {
					Message msg = new Message();
					msg.what = 304;
					handler.sendMessage(msg);
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 305;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 获取余额
	 * 
	 * @param handler
	 */
	public static void getBalance(Handler handler, boolean updata) {
		// Six slots are allocated, but the sixth is filled only when updata is true, which matches
		// count below, so a null command is never sent.
		byte[][] zl_str = new byte[6][];
		zl_str[0] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02,
				(byte) 0xDD, (byte) 0xF1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xB0, (byte) 0x95, 0x08, 0x08 };
		zl_str[2] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02,
				(byte) 0xDD, (byte) 0xF1 };
		zl_str[3] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02,
				(byte) 0xAD, (byte) 0xF3 };
		zl_str[4] = new byte[] { (byte) 0x80, 0x5C, 0x00, 0x02, 0x04 };
		if (updata) {
			zl_str[5] = new byte[] { 0x00, (byte) 0xB2, 0x18, 0x40, 0x00 };
		}
		try {
			openCommunication();
			if (LNTReData.mChannel != null) {
				byte[] result;
				int count = 5;
				if (updata) {
					count = 6;
				}
				// 余额在第 4 条指令得到, 需保留到第 5 条指令一并返回
				String last = "-";
				for (int i = 0; i < count; i++) {
					result = LNTReData.mChannel.transmit(zl_str[i]);
					String result_str = LNTReData.formatBytes(result);
					// The first 16 characters of the formatted second reply go into oma_ljid and
					// are also stored under the key oma_lj_cardid.
					if (i == 1) {
						result_str = result_str.substring(0, 16);
						LNTReData.oma_ljid = result_str;
						LNTReData.putString("oma_lj_cardid",
								LNTReData.oma_ljid);
					}
					if (updata) {
						if (i == 4) {
							// The last 4 characters of the fifth reply are dropped before
							// sh_log_cost; a 12-character reply passes its first 8.
							last = result_str.substring(0,
									result_str.length() - 4);
							last = LNTReData.sh_log_cost(last);
						} else if (i == 5) {
							closeCommunication();
							Message msg = new Message();
							msg.what = 306;
							// With updata, obj joins the converted fifth reply and the raw sixth
							// reply with "&", as in "A&B".
							msg.obj = last + "&" + result_str;
							handler.sendMessage(msg);
						}
					} else {
						if (i == 4) {
							last = result_str.substring(0,
									result_str.length() - 4);
							last = LNTReData.sh_log_cost(last);
							// Without updata, the fifth reply ends the exchange, and 306 carries
							// only the converted value.
							closeCommunication();
							Message msg = new Message();
							msg.what = 306;
							msg.obj = last;
							handler.sendMessage(msg);
						}
					}
				}
			} else {
				// Having no channel posts 307, and any exception from a transmit or substring also
				// closes the channel and posts 307.
				closeCommunication();
				Message msg = new Message();
				msg.what = 307;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			closeCommunication();
			Message msg = new Message();
			msg.what = 307;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 获取记录
	 * 
	 * @param handler
	 */
	public static void getRecord(Handler handler) {
		// There are four setup commands, identical to getBalance's first four, followed by twelve
		// commands that differ only in their third byte, which counts from 1 to 12.
		byte[][] bt_record = new byte[16][];
		bt_record[0] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02,
				(byte) 0xDD, (byte) 0xF1 };
		bt_record[1] = new byte[] { 0x00, (byte) 0xB0, (byte) 0x95, 0x08, 0x08 };
		bt_record[2] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02,
				(byte) 0xDD, (byte) 0xF1 };
		bt_record[3] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02,
				(byte) 0xAD, (byte) 0xF3 };
		bt_record[4] = new byte[] { 0x00, (byte) 0xB2, 0x01, (byte) 0xC4, 0x00 };
		bt_record[5] = new byte[] { 0x00, (byte) 0xB2, 0x02, (byte) 0xC4, 0x00 };
		bt_record[6] = new byte[] { 0x00, (byte) 0xB2, 0x03, (byte) 0xC4, 0x00 };
		bt_record[7] = new byte[] { 0x00, (byte) 0xB2, 0x04, (byte) 0xC4, 0x00 };
		bt_record[8] = new byte[] { 0x00, (byte) 0xB2, 0x05, (byte) 0xC4, 0x00 };
		bt_record[9] = new byte[] { 0x00, (byte) 0xB2, 0x06, (byte) 0xC4, 0x00 };
		bt_record[10] = new byte[] { 0x00, (byte) 0xB2, 0x07, (byte) 0xC4, 0x00 };
		bt_record[11] = new byte[] { 0x00, (byte) 0xB2, 0x08, (byte) 0xC4, 0x00 };
		bt_record[12] = new byte[] { 0x00, (byte) 0xB2, 0x09, (byte) 0xC4, 0x00 };
		bt_record[13] = new byte[] { 0x00, (byte) 0xB2, 0x0A, (byte) 0xC4, 0x00 };
		bt_record[14] = new byte[] { 0x00, (byte) 0xB2, 0x0B, (byte) 0xC4, 0x00 };
		bt_record[15] = new byte[] { 0x00, (byte) 0xB2, 0x0C, (byte) 0xC4, 0x00 };

		try {
			openCommunication();
			if (LNTReData.mChannel != null) {
				byte[] result;
				// slot 0, which only an NFC query fills, must not show again
				Arrays.fill(LNTReData.sh_cost, "");
				for (int i = 0; i < bt_record.length; i++) {

					result = LNTReData.mChannel.transmit(bt_record[i]);
					String result_str = LNTReData.formatBytes(result);
					if (i == 1) {
						result_str = result_str.substring(0, 16);
						LNTReData.oma_ljid = result_str;
						LNTReData.putString("oma_lj_cardid",
								LNTReData.oma_ljid);
					}
					// Replies 4 to 15 fill slots 1 to 12 of the sh_ arrays. fxjl is called three
					// times on the same reply, and its elements 0, 1 and 2 go to cost, type and
					// date. Arrays shorter than 13 slots throw, and the catch turns that into 309.
					if (i > 3 && i < 16) {
						LNTReData.sh_cost[i - 3] = LNTReData
								.fxjl(result_str)[0];
						LNTReData.sh_type[i - 3] = LNTReData
								.fxjl(result_str)[1];
						LNTReData.sh_date[i - 3] = LNTReData
								.fxjl(result_str)[2];
						LNTReData.sh_log[i - 3] = result_str;
					}
					// 308 is posted only after the last record. A failure before that posts 309,
					// possibly with some slots already filled.
					if (i == 15) {
						closeCommunication();
						Message msg = new Message();
						msg.what = 308;
						handler.sendMessage(msg);

					}
				}
			} else {
				closeCommunication();
				Message msg = new Message();
				msg.what = 309;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			closeCommunication();
			Message msg = new Message();
			msg.what = 309;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Binds its own service instead of using connect, sends two commands, and reports success only
	 * if the second reply ends in "9000". The callback runs from serviceConnected, and the bound
	 * service stays in mSEService afterwards.
	 */
	public static void isOMA(Context context,
			final IsOMACallbackInterface callback) {
		try {
			// a service left from an earlier connection is shut down, not overwritten
			closeConnect();
			new SEService(context, new SEService.CallBack() {
				@Override
				public void serviceConnected(SEService service) {
					LNTReData.mSEService = service;
					byte[][] bt_record = new byte[2][];
					bt_record[0] = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00,
							0x02, (byte) 0xDD, (byte) 0xF1 };
					bt_record[1] = new byte[] { 0x00, (byte) 0xB0, (byte) 0x95,
							0x08, 0x08 };
					try {
						openCommunication();
						if (LNTReData.mChannel != null) {
							byte[] result;
							for (int i = 0; i < bt_record.length; i++) {
								result = LNTReData.mChannel
										.transmit(bt_record[i]);
								String result_str = LNTReData
										.formatBytes(result);
								if (i == 1) {
									// Keeps only the last 4 characters of the reply; the channel
									// is closed before either callback runs.
									result_str = result_str.substring(
											result_str.length() - 4,
											result_str.length());
									closeCommunication();
									if (result_str.equals("9000")) {
										callback.isSuccess();
									} else {
										callback.isfail();
									}
								}
							}
						} else {
							callback.isfail();
						}
					} catch (Exception e) {
						closeCommunication();
						callback.isfail();
					}
				}
			});
		} catch (Exception e) {
			// Only an exception from constructing the service reaches this catch; failures after
			// binding are handled inside serviceConnected.
			callback.isfail();
		}
	}

	public interface IsOMACallbackInterface {
		public void isSuccess();

		public void isfail();
	}
}
